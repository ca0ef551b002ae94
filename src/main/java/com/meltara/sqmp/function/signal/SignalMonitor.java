/*
 * Listens to telephony callbacks and keeps the latest cell identity and signal values as ints,
 * with -999 meaning unknown. onSignalStrengthsChanged reads LTE values through reflection and
 * converts GSM, CDMA and EVDO readings by network generation, then notifies the strength listener.
 * onCellLocationChanged and onCellInfoChanged update lac, cid, psc, tac, pci and enbId, and the
 * former reports cell changes. buildSnapshot copies the fields that fit the current generation
 * into a CellSnapshot, querying TAC and PCI live. SignalFetcher calls buildSnapshot from inside
 * the strength callback, so it sees that callback's values.
 */
package com.meltara.sqmp.function.signal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

import com.meltara.basis.util.NetUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SignalMonitor extends PhoneStateListener {

    /**
     * A field keeps its last value when a later callback has nothing for it, for example a 3G
     * value while the device reports generation 4.
     */
    private int gen3Signal = -999, ecio = -999, lac = -999, cid = -999, psc = -999, lteRsrp = -999,
            lteRsrq = -999,
            lteRssnr = -999, evdoSnr = -999, pci = -999, lteCqi = -999, 
            tac = -999, gsmSignal = -999, enbId = -999,csq = -999;
    private int callState = 0;
    private Context context;
    private CellLocationListener cellLocationListener;
    private SignalStrengthListener strengthListener;
    private TelephonyManager telephonyManager;
    /**
     * Last cell seen by onCellLocationChanged, -999 until the first call, used to detect a change.
     */
    private int lastLac = -999, lastCid = -999;

    public SignalMonitor(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns -999 when neither location permission is granted or the generation is not 4.
     * Otherwise it returns the TAC of the first LTE entry from getAllCellInfo, mapping
     * Integer.MAX_VALUE to -999. It falls back to the cached tac when no entry is LTE or the query
     * throws, for example on a null list.
     */
    public int getLteTac() {
        // 没有定位权限时无法读取小区信息
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -999;
        }
        try {
            int generation = NetUtil.Mobile.getGeneration(context);
            if (generation != 4) {
                return -999;
            }
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            for (CellInfo cellInfo : cellInfos) {
                if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte cell = ((CellInfoLte) cellInfo).getCellIdentity();
                    return cell.getTac() == Integer.MAX_VALUE ? -999 : cell.getTac();
                }
            }
        }catch (Exception e){

        }
        return tac;
    }


    public int getLteRsrp() {
        return lteRsrp;
    }

    public int getEnbId() {
        return enbId;
    }

    public int getLteRsrq() {
        return lteRsrq;
    }

    public int getLteRssnr() {
        return lteRssnr;
    }

    /**
     * Same permission and generation checks as getLteTac, but only the first cell entry is
     * examined: a non-LTE first entry gives -999, and the cached pci is returned only for an empty
     * list or an exception.
     */
    public int getPci() {

        // 没有定位权限时无法读取小区信息
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return -999;
        }
        try {
            int generation = NetUtil.Mobile.getGeneration(context);
            if (generation != 4) {
                return -999;
            }
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // 只检查第一个小区
            Iterator<CellInfo> iterator = telephonyManager.getAllCellInfo().iterator();
            if (iterator.hasNext()) {
                int value = -999;
                CellInfo info = iterator.next();
                if (info instanceof CellInfoLte) {
                    CellIdentityLte cell = ((CellInfoLte) info).getCellIdentity();
                    if (cell.getPci() != Integer.MAX_VALUE)
                        value = cell.getPci();
                }
                return value;
            }
        }catch (Exception e){

        }
        return pci;
    }

    public int getLteCqi() {
        return lteCqi;
    }

    public int getLac() {
        return lac;
    }

    public int getCid() {
        return cid;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        this.callState = state;
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        // Only the first reported cell is used, and only when it is LTE; its values are stored
        // without the Integer.MAX_VALUE mapping used by the getters.
        if (cellInfo == null || cellInfo.size() == 0) {
            return;
        }
        CellInfo cellInfo2 = cellInfo.get(0);
        if (cellInfo2 instanceof CellInfoLte) {
            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo2)
                    .getCellIdentity();
            tac = cellIdentityLte.getTac();
            pci = cellIdentityLte.getPci();
            cid = cellIdentityLte.getCi();
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // LTE values are refreshed on every callback whatever the generation, while the branches
        // below write only the 2G or 3G field that matches the current generation.
        this.lteCqi = readLteCqi(signalStrength);
        this.lteRsrp = readLteRsrp(signalStrength);
        this.lteRsrq = readLteRsrq(signalStrength);
        this.lteRssnr = readLteRssnr(signalStrength);
        int generation = NetUtil.Mobile.getGeneration(context);
        if (signalStrength.isGsm()) {
            int gsmSig = signalStrength.getGsmSignalStrength();
            int tempDbm = -999;
            // On one device model the 3G value is read through a hidden getWcdmaRscp method, and
            // any failure leaves -999.
            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                try {
                    Method getWcdmaRscpMethod = signalStrength.getClass()
                            .getDeclaredMethod("getWcdmaRscp");
                    getWcdmaRscpMethod.setAccessible(true);
                    tempDbm = (int) getWcdmaRscpMethod.invoke(signalStrength);
                } catch (Exception e) {
                }
            } else {
                // gsmSig 0 keeps -999; values below 99 map linearly, for example 20 gives 20*2-113
                // = -73; 99 and above give -113, which the next check turns into -999.
                if (gsmSig == 0) {
                } else if (gsmSig < 99) {
                    tempDbm = gsmSig * 2 - 113;
                } else {
                    tempDbm = -113;
                }
                if (tempDbm == -113) {
                    tempDbm = -999;
                }
            }
            // For generation 4 or any other value the converted reading is discarded.
            if (generation == 2) {
                gsmSignal = tempDbm;
            } else if (generation == 3) {
                gen3Signal = tempDbm;
            }
        } else {
            if (generation == 2) {
                int cdmaDbm = signalStrength.getCdmaDbm();
                // A 0 reading leaves the previous value untouched and a reading of 99 or more
                // stores -999; the EVDO branch below applies the same rule to gen3Signal.
                if (cdmaDbm != 0) {
                    int mSignalStrength = -999;
                    if (cdmaDbm < 99) {
                        mSignalStrength = cdmaDbm;
                    }
                    gsmSignal = mSignalStrength;
                }
            } else if (generation == 3) {
                int evdoDbm = signalStrength.getEvdoDbm();
                if (evdoDbm != 0) {
                    int recvalue = -999;
                    if (evdoDbm < 99) {
                        recvalue = evdoDbm;
                    }
                    this.gen3Signal = recvalue;
                }
                // evdoSnr is stored as reported, with no unknown mapping.
                this.evdoSnr = signalStrength.getEvdoSnr();
            }

        }
        // The listener runs after every field is updated, so a snapshot built inside it sees this
        // callback's values.
        if (strengthListener != null)
            strengthListener.onSignalStrength(signalStrength);
    }

    // 如果是基站改变那么触发连接状态改变监听
    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        // Outside 4G, cid keeps its low 16 bits; all ones, 0xFFFF (as from a cid of -1), marks no
        // cell and forces lac to 0xFFFF as well.
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
            try {
                if (NetUtil.Mobile.getGeneration(context) != 4) {
                    this.cid = gsmCellLocation.getCid() & 0xFFFF;
                    if (this.cid != 0xFFFF)
                        this.lac = gsmCellLocation.getLac();
                    else
                        this.lac = 0xFFFF;
                } else {
                    // In 4G the cell id is split into the remainder by 256 as cid and the quotient
                    // as enbId; for example 70000 gives cid 112 and enbId 273.
                    this.cid = gsmCellLocation.getCid() % 256; // 获取lte cid
                    this.lac = gsmCellLocation.getLac();
                    this.enbId = gsmCellLocation.getCid() / 256;
                }
                this.psc = gsmCellLocation.getPsc(); // 获取主扰码
            } catch (Exception e) {

            }
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation gsmCellLocation = (CdmaCellLocation) location;
            try {
                this.cid = gsmCellLocation.getBaseStationId();//获取基站id
                this.lac = gsmCellLocation.getSystemId();
                // A base-station id of 0 or less sets both ids to 0xFFFF; the network id goes into
                // psc.
                if (this.cid <= 0) {
                    this.lac = 0xFFFF;
                    this.cid = 0xFFFF;
                }
                this.psc = gsmCellLocation.getNetworkId();
            } catch (Exception e) {
            }
        }
        // The first callback only seeds lastLac and lastCid; each later one fires onCellChanged
        // with old and new ids when either id differs, then moves the last values forward, so an
        // unchanged cell fires nothing.
        if (lastLac != -999 && lastCid != -999) {
            if (lastLac != this.lac || lastCid != this.cid) {
                if (cellLocationListener != null) {
                    cellLocationListener.onCellChanged(lastLac, lastCid, this.lac, this.cid);
                }
                this.lastLac = this.lac;
                this.lastCid = this.cid;
            }
        } else {
            this.lastLac = this.lac;
            this.lastCid = this.cid;
        }

    }

    /**
     * Hidden SignalStrength getters are reached by reflection; a missing method or a failed call
     * leaves -999, and Integer.MAX_VALUE, the platform's unavailable value, also maps to -999.
     */
    private int readLteRsrp(SignalStrength signalStrength) {
        int lteRsrp = -999;
        try {
            Method getLteRsrpMethod = SignalStrength.class
                    .getDeclaredMethod("getLteRsrp");
            getLteRsrpMethod.setAccessible(true);
            lteRsrp = (int) getLteRsrpMethod.invoke(signalStrength);
            if (lteRsrp == Integer.MAX_VALUE)
                lteRsrp = -999;
        } catch (Exception e) {
        }
        return lteRsrp;
    }

    private int readLteRsrq(SignalStrength signalStrength) {
        int lteRsrq = -999;
        try {
            Method getLteRsrqMethod = SignalStrength.class
                    .getDeclaredMethod("getLteRsrq");
            getLteRsrqMethod.setAccessible(true);
            lteRsrq = (int) getLteRsrqMethod.invoke(signalStrength);
            if (lteRsrq == Integer.MAX_VALUE)
                lteRsrq = -999;
        } catch (Exception e) {
        }
        return lteRsrq;
    }

    /**
     * On one device model CQI is parsed from a fixed space-separated token of
     * SignalStrength.toString(); a string that is too short or not numeric throws and leaves -999.
     */
    private int readLteCqi(SignalStrength signalStrength) {
        int lteCqi = -999;
        try {
            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                lteCqi = Integer
                        .parseInt(signalStrength.toString().split(" ")[12]);
            } else {
                Method getLteCqiMethod = SignalStrength.class
                        .getDeclaredMethod("getLteCqi");
                getLteCqiMethod.setAccessible(true);
                lteCqi = (int) getLteCqiMethod.invoke(signalStrength);
            }
            if (lteCqi == Integer.MAX_VALUE)
                lteCqi = -999;
        } catch (Exception e) {
        }
        return lteCqi;
    }

    private int readLteRssnr(SignalStrength signalStrength) {
        int value = -999;
        try {
            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                value = Integer
                        .parseInt(signalStrength.toString().split(" ")[11]);
            } else {
                Method getLteRssnrMethod = SignalStrength.class
                        .getDeclaredMethod("getLteRssnr");
                getLteRssnrMethod.setAccessible(true);
                value = (int) getLteRssnrMethod.invoke(signalStrength);
            }
            // The raw value is divided by 10 with integer division, so 135 becomes 13;
            // Integer.MAX_VALUE maps to -999.
            if (value != Integer.MAX_VALUE)
                value = value / 10;
            else
                value = -999;
        } catch (Exception e) {
        }
        return value;
    }

    public interface SignalStrengthListener {
        void onSignalStrength(SignalStrength signalStrength);
    }

    public interface CellLocationListener {
        void onCellChanged(int oldLac, int oldCid, int newLac, int newCid);
    }

    public void setStrengthListener(SignalStrengthListener strengthListener) {
        this.strengthListener = strengthListener;
    }

    public void setCellLocationListener(CellLocationListener cellLocationListener) {
        this.cellLocationListener = cellLocationListener;
    }

    /**
     * lac, cid and tac are filled for every generation, and in generation 4 lac is then replaced
     * by getLteTac(), so a 4G snapshot carries the TAC in both lac and tac. Fields of other
     * generations stay -999, and a generation outside 2 to 4 gets only the three identity values.
     */
    public CellSnapshot buildSnapshot() {
        CellSnapshot snap = new CellSnapshot();
        int generation = NetUtil.Mobile.getGeneration(context);
        //获取核心值
        snap.lac = getLac();
        snap.cid = getCid();
        snap.tac = getLteTac();


        if (generation == 2) {//获取信号强度
            snap.gsmSignal = gsmSignal;
        } else if (generation == 3) {
            snap.psc = psc;
            snap.gen3Signal = gen3Signal;
            snap.evdoSnr = evdoSnr;
        } else if (generation == 4) {
            snap.lac = getLteTac();// 4G下用TAC作为lac
            snap.cid = getCid();
            snap.lteRsrp = getLteRsrp();
            snap.lteRsrq = getLteRsrq();
            snap.lteRssnr = getLteRssnr();
            snap.pci = getPci();
            snap.lteCqi = getLteCqi();
            snap.enbId = getEnbId();
        }
        return snap;
    }

    /**
     * Inner class, so instances come from buildSnapshot; tac has no -999 initializer, but
     * buildSnapshot always assigns it.
     */
    public class CellSnapshot {
        public int lac = -999, cid = -999, tac, gsmSignal = -999, gen3Signal = -999, psc = -999, lteRsrp = -999, lteRsrq = -999,
                lteRssnr = -999, evdoSnr = -999, pci = -999, enbId = -999, lteCqi = -999;
    }
}
