/*
 * Sorts the device's cell list into two SIM slots. selectCellInfoBySolt fetches all cells through
 * TeleMgrUtil and works out which slots have an operator code. It then asks selectSlot where each
 * cell belongs: registered or promoted cells go to that slot's cellList1 and the rest to
 * cellList2. Both methods read the static slotInfo1, slotInfo2 and context, which must be set
 * before any call. tempSlotInfo carries the last slot that took a registered cell from one loop
 * pass to the next.
 */
package com.meltara.flutter.plugins.cellular;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

public class CellularCollector {

    private static SubMgrUtil.OnSubChangedListener subChangedListener;

    public static SlotInfo slotInfo1;
    public static SlotInfo slotInfo2;
    private static MyPhoneStateListener phoneStateListener1;
    private static MyPhoneStateListener phoneStateListener2;

    private static SlotInfo tempSlotInfo;
    private static TelephonyManager telephonyManager;
    private static boolean isInited = false;
    public static Context context;
    public static long lastCollectTime = 0;

    private CellularCollector() {
    }

    public static void init() {
    }

    /**
     * Synchronized on the class, so two refreshes cannot interleave their clearing and filling of
     * the shared slot lists.
     */
    public static synchronized void selectCellInfoBySolt() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {  //Build.VERSION_CODES.JELLY_BEAN_MR1 是17 android 4.2
            List<CellInfo> allCellInfo = new TeleMgrUtil(context).getAllCellInfo();
            boolean SS1HasPLMN = false;
            ServiceState slotServiceState = slotInfo1.servieState;
            // A slot counts as having a PLMN only when its service state exists and has a
            // non-empty operator numeric string.
            if (!(slotServiceState == null || TextUtils.isEmpty(slotServiceState.getOperatorNumeric()))) {
                SS1HasPLMN = true;
            }
            boolean isSS2HasPLMN = false;
            ServiceState slotServiceState2 = slotInfo2.servieState;

            if (!(slotServiceState2 == null || TextUtils.isEmpty(slotServiceState2.getOperatorNumeric()))) {
                isSS2HasPLMN = true;
            }
            // When both slots have a PLMN, the one whose simState is not 5 loses its flag. Slot 2
            // is tested first, so if neither is 5, only slot 2 is demoted.
            if (SS1HasPLMN && isSS2HasPLMN) {
                if (slotInfo2.simState != 5) {
                    isSS2HasPLMN = false;
                } else if (slotInfo1.simState != 5) {
                    SS1HasPLMN = false;
                }
            }
            // A null or empty list clears both slots and returns before initList, so no cells from
            // an earlier pass remain.
            if (allCellInfo == null || allCellInfo.size() < 1) {
                slotInfo1.clearList();
                slotInfo2.clearList();
                return;
            }
            slotInfo1.initList();
            slotInfo2.initList();
            tempSlotInfo = null;
            int size = allCellInfo.size();
            boolean hasServing = false;
            for (int i = 0; i < size; i++) {
                CellInfo cellInfo = allCellInfo.get(i);
                if (cellInfo != null) {
                    SlotInfo selectSlot = selectSlot(cellInfo, slotInfo1.cellType(), slotInfo2.cellType(), SS1HasPLMN, isSS2HasPLMN);
                    // selectSlot returns null when no rule decides. Such a cell joins the slot
                    // that last took a registered cell in this pass, or is dropped if none has
                    // yet.
                    if (selectSlot == null) {
                        selectSlot = tempSlotInfo;
                    }
                    if (selectSlot != null) {
                        if (cellInfo.isRegistered()) {
                            // hasServing is shared by both slots and records that an NR cell is
                            // already in a serving list on API 29 and above.
                            if (Build.VERSION.SDK_INT >= 29 && (cellInfo instanceof CellInfoNr)) {
                                hasServing = true;
                            }
                            selectSlot.cellList1.add(cellInfo);
                            tempSlotInfo = selectSlot;
                        } else if (Build.VERSION.SDK_INT < 29 || !(cellInfo instanceof CellInfoNr) || selectSlot.cellList1.size() <= 0 || !(selectSlot.cellList1.get(0) instanceof CellInfoLte) || hasServing) {
                            selectSlot.cellList2.add(cellInfo);
                        } else {
                            selectSlot.cellList1.add(cellInfo);
                            hasServing = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * Rules are tried in order and the first that decides wins: CDMA operator split, a single slot
     * with a PLMN, differing slot cell types, a unique MCC-MNC match, slot 1 when neither slot has
     * a PLMN, then a serving-cell match.
     */
    private static SlotInfo selectSlot(CellInfo cell, SlotInfo.CELL_TYPE slot1Type, SlotInfo.CELL_TYPE slot2Type, boolean SS1HasPLMN, boolean SS2HasPLMN) {
        //cdma小区归属于非移动、非联通的卡
        if (cell.getClass() == CellInfoCdma.class) {
            // Applies only when exactly one slot reports isMobile or isUnicom. If both or neither
            // do, the CDMA cell moves on to the general rules.
            if ((slotInfo1.isMobile() || slotInfo1.isUnicom()) && (!slotInfo2.isMobile()) && (!slotInfo2.isUnicom())) {
                return slotInfo2;
            } else if ((slotInfo2.isMobile() || slotInfo2.isUnicom()) && (!slotInfo1.isMobile()) && (!slotInfo1.isUnicom())) {
                return slotInfo1;
            }
        }

        if (SS1HasPLMN && (!SS2HasPLMN)) {
            return slotInfo1;
        } else if ((!SS1HasPLMN) && SS2HasPLMN) {
            return slotInfo2;
        } else if (slot1Type != slot2Type) {
            SlotInfo.CELL_TYPE type = SlotInfo.CELL_TYPE.TYPE_UNKNOWN;
            if (cell.getClass() == CellInfoGsm.class) {
                type = SlotInfo.CELL_TYPE.TYPE_GSM;
            } else if (cell.getClass() == CellInfoCdma.class) {
                type = SlotInfo.CELL_TYPE.TYPE_CDMA;
            } else if ((Build.VERSION.SDK_INT > 17) && cell.getClass() == CellInfoWcdma.class) {
                type = SlotInfo.CELL_TYPE.TYPE_WCDMA;
            } else if (cell.getClass() == CellInfoLte.class) {
                type = SlotInfo.CELL_TYPE.TYPE_LTE;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell.getClass() == CellInfoNr.class) {
                if (slot1Type == SlotInfo.CELL_TYPE.TYPE_NR || slot2Type == SlotInfo.CELL_TYPE.TYPE_NR) {
                    type = SlotInfo.CELL_TYPE.TYPE_NR;
                } else {
                    type = SlotInfo.CELL_TYPE.TYPE_LTE;
                }
            }
            if (type == slot1Type) {
                return slotInfo1;
            } else if (type == slot2Type) {
                return slotInfo2;
            }
        }
        //slot1 slot2 cellInfo 类型相同或cellInfo类型不是卡1，卡2的运营商类型则使用mcc、mnc匹配SS1和SS2注册的运营商
            String plmn = CellInfoUtil.getMcc(context, cell);
            String mnc = CellInfoUtil.getMnc(context, cell);

            // Needs a three-character MCC and an MNC of one to three characters. A one-character
            // MNC gets a leading zero, so MCC "460" and MNC "1" give "46001". A match on both
            // slots or on neither leaves the cell undecided.
            if ((plmn != null && plmn.length() == 3)
                    && (mnc != null && mnc.length() > 0) && mnc.length() < 4) {
                if (mnc.length() == 1) {
                    mnc = '0' + mnc;
                }
                plmn = plmn + mnc;
                if (slotInfo1.isPlmn(plmn) && (!slotInfo2.isPlmn(plmn))) {
                    return slotInfo1;
                } else if (slotInfo2.isPlmn(plmn) && (!slotInfo1.isPlmn(plmn))) {
                    return slotInfo2;
                }
            }
        //两卡均未注册时归卡1，否则按服务小区匹配
        if ((!SS1HasPLMN) && (!SS2HasPLMN)) {
            return slotInfo1;
        }
        // Slot 1 is checked first, so a cell that both slots call serving goes to slot 1.
        if (slotInfo1.isServingCell(cell)) {
            return slotInfo1;
        } else if (slotInfo2.isServingCell(cell)) {
            return slotInfo2;
        }

        return null;
    }
}
