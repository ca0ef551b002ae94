/*
 * Collects identity, operator, network, serving-cell and neighbour-cell readings for one SIM slot
 * and renders them as display maps, pretty-printed JSON and CSV rows. onChange posts a message to
 * the handler, and the handler runs refreshSIMInfo on a single-thread executor. refreshSIMInfo
 * reads the telephony data into slot, builds cells from cellList1 and cellList2 with parseCell,
 * passes convertMapData to the OnRefreshPhoneInfo callback, and then caches a CSV row.
 * convertMapData posts a second message that refreshes public IPs and DNS servers in the
 * background, so each call shows the values fetched by the call before it. The slot, lastSigns and
 * cacheInfos fields carry state between refreshes and exports.
 */
package com.meltara.flutter.plugins.cellular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.PhoneUtil;
import com.meltara.flutter.plugins.LocationPlugin;
import com.meltara.flutter.plugins.utils.IPTools;
import com.tencent.map.geolocation.TencentLocation;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SlotInfo {
    /**
     * parseCell writes a cell's type only when the type is null or equals this marker, so a type
     * set earlier is never overwritten.
     */
    private static final String NONE_TYPE = "NONE";

    /**
     * CSV header order, 39 columns in all. convertCurSignExportInfo writes the first four itself
     * (time, latitude, longitude, type) and finds the other 35 by passing each name through
     * column(). exportFileInfo writes all 39 as the header row, so a name added here adds a column
     * to both the header and every row.
     */
    private static final String[] SIGNS = {
            "TIME", "LATITUDE","LONGITUDE","TYPE",
            "NR-TAC", "NR-PCI", "NR-CI", "NR-ARFCN", "CSI-RSRP", "CSI-RSRQ", "CSI-SINR", "SS-RSRP", "SS-RSRQ", "SS-SINR",
            "TAC", "PCI", "ECI", "EARFCN", "BAND_WIDTH",
            "RSSI", "RSRP", "RSRQ", "SINR", "CQI",
            "LAC", "CI", "RXLEV", "ARFCN", "BSIC", "PSC", "UARFCN",
            "NID", "BID", "SID", "CDMADBM", "CDMAECIO", "EVDODBM", "EVDOECIO", "EVDOSNR"
    };

    /**
     * Sentinel tables for filterInvalid and filterInvalidLong: a reading equal to any listed
     * value, or to Integer.MAX_VALUE, is stored as null rather than as a number. For example,
     * filterInvalid(0, tacInvalids) gives null and filterInvalid(12345, tacInvalids) gives 12345.
     */
    private static long[] nciInvalids = {-1};
    private static int[] nrarfcnInvalids = {-1, Integer.MAX_VALUE};
    /**
     * Checked after setSignal2 has forced NR RSRP and RSRQ to be negative, which is why both signs
     * of several entries are listed.
     */
    private static int[] nrSignalInvalids = {-1 * Integer.MAX_VALUE, 0xFFFF * -1, -1, 0, 0xFFFF, Integer.MIN_VALUE + 1};

    private static int[] tacInvalids = {-1, 0, 0xffff};
    private static int[] pciInvalids = {-1};
    private static int[] eciInvalids = {-1, 0, 0xfffffff};
    private static int[] earfcnInvalids = {-1, 0, 0xfffffff};
    /**
     * Applied after setSignal and setSignal2 have turned a positive ASU reading into dBm, so the
     * raw ASU value is never compared against this table.
     */
    private static int[] rssiInvalids = {-113, -1, 0, 99, 85, 255};
    private static int[] rsrpInvalids = {-1, 0, 4, 255};
    private static int[] rsrqInvalids = {-1, 0, 4, 255, -225};
    private static int[] sinrInvalids = {0, 255, 0xfffffff};
    private static int[] cqiInvalids = {-1, 0xfffffff};
    private static int[] bandWidthInvalids = {-1, 0, 0xfffffff, Integer.MAX_VALUE};

    private static int[] lacInvalids = {-1, 0};
    private static int[] ciInvalids = {-1};
    private static int[] rxlevInvalids = {-1, 0, -113};
    private static int[] arfcnInvalids = {-1, 0};
    private static int[] bsicInvalids = {-1, 0, 99};
    private static int[] pscInvalids = {-1};
    private static int[] uarfcnInvalids = {-1, 0};

    private static int[] nidInvalids = {-1, 0xffff};
    private static int[] bidInvalids = {-1};
    private static int[] sidInvalids = {-1};
    private static int[] cdmaDbmInvalids = {-1, 0, 17410, -120, 16384};
    private static int[] cdmaEcioInvalids = {-1, 0, -160, 255, 0x7FFF};
    private static int[] evdoDbmInvalids = {-1, -3, -7, 0, -120, Integer.MIN_VALUE, Integer.MIN_VALUE + 1, 0x7FFF};
    private static int[] evdoEcioInvalids = {-160, -1, 0, 0x7FFF, Integer.MIN_VALUE, Integer.MIN_VALUE + 1, 255};
    private static int[] evdoSnrInvalids = {-1, 0, 255, 0x7FFF};

    /**
     * cellType() returns one of these values or null; it never returns TYPE_UNKNOWN.
     * refreshSIMInfo maps both null and TYPE_UNKNOWN to the label "UNKNOWN".
     */
    public enum CELL_TYPE {TYPE_GSM, TYPE_CDMA, TYPE_WCDMA, TYPE_LTE, TYPE_NR, TYPE_UNKNOWN}

    //internal
    int phoneId;
    /**
     * First subscription id found for slotIndex, or -1 when the slot has none; set once, in the
     * constructor.
     */
    int subId;
    /**
     * Updated at the start of each refreshSIMInfo; getNetworkTypeName returns "" unless this
     * equals SIM_STATE_READY.
     */
    int simState;
    TeleMgrUtil teleMgrUtil;
    private IpUtil.IpIpData ipv4;
    private IpUtil.IpIpData ipv6;
    private String dns1 = "", dns2 = "";
    /**
     * Used only as a fallback source of the MCC/MNC string; refreshSIMInfo sets it to null when
     * the SIM is not ready.
     */
    ServiceState servieState;
    /**
     * Stored by setCellLocation and read by isServingCell; while it is null, isServingCell returns
     * false.
     */
    CellLocation cellLocation;
    private SignalStrength signalStrength;
    /**
     * refreshSIMInfo concatenates these two lists, cellList1 first. initList creates or empties
     * them, clearList empties them and sets them to null, and isServingCell scans only cellList1.
     */
    List<CellInfo> cellList1;
    List<CellInfo> cellList2;


    /**
     * Maps a millisecond timestamp to one CSV row. Insertion order is time order, so the first key
     * is always the oldest row; inertCacheInfo caps the size and exportFileInfo filters rows by
     * time.
     */
    public LinkedHashMap<Long, String> cacheInfos = new LinkedHashMap<>();
    /**
     * Signal map from the previous render, passed to Cell.signals; convertMapData and
     * convertMapData2 replace it with the map they just produced.
     */
    private LinkedHashMap<String, String> lastSigns = new LinkedHashMap<>();
    /**
     * Set to false for the rest of this object's life the first time parseSinr takes a reading
     * whose magnitude is over 100. After that, the Huawei/Honor ×10 scaling is never applied
     * again.
     */
    private boolean sinrReliable = true;// 信噪比是否可靠

    //publics
    public Slot slot = new Slot();
    /**
     * Zero-based slot number: 0 is card 1. exportSignInfo prints it plus one.
     */
    public int slotIndex;

    private Context ctx;

    private OnRefreshPhoneInfo refresh;

    /**
     * One worker thread runs both refreshSIMInfo and the IP/DNS refresh, so the two never overlap.
     * Messages are handled in the order they arrive.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            refreshSIMInfo();
        }
    };

    /**
     * Message code 5, sent by convertMapData, queues the IP/DNS refresh. Every other code,
     * including the 0 sent by onChange, queues a full SIM refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                executor.execute(runnable2);
            } else {
                executor.execute(runnable);
            }
        }
    };

    /**
     * Fetches public IPv4 and IPv6 data through IpUtil, then up to two IPv4 DNS servers for the
     * active network type. The results are read by the next convertMapData call.
     */
    private Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            ipv4 = IpUtil.getIpv4();
            ipv6 = IpUtil.getIpv6();

            // Both DNS fields are cleared before the scan so servers from a previous network do
            // not carry over. If no network matches, both stay "" and convertMapData leaves out
            // the DNS entries.
            if (Build.VERSION.SDK_INT >= 21) {
                dns1 = "";
                dns2 = "";

                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
                for (Network networkobj : cm.getAllNetworks()) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(networkobj);
                    // Networks are matched by the type of the active network (for example mobile
                    // or Wi-Fi), not by identity, so DNS servers from every network of that type
                    // are considered. When there is no active network, none match.
                    if (mNetworkInfo != null && networkInfo != null && networkInfo.getType() == mNetworkInfo.getType()) {
                        // 匹配
                        LinkProperties linkPros = cm.getLinkProperties(networkobj);
                        if (linkPros != null) {

                            for (InetAddress addr : linkPros.getDnsServers()) {
                                // IPv6 servers are skipped. The first IPv4 server found goes to
                                // dns1 and the second to dns2; any further ones are ignored.
                                if (addr instanceof Inet4Address) {
                                    if (dns1.equals("")) {
                                        dns1 = addr.getHostAddress();
                                    } else if (dns2.equals("")) {
                                        dns2 = addr.getHostAddress();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };


    //可用制式
    private String getNetworkTypeName() {
        // Tries the general network type first, then the voice type, then the data type, moving on
        // while the name is empty or "UNKNOWN". For example, if the first lookup gives "UNKNOWN"
        // and the voice lookup gives "LTE", the result is "LTE". The chosen name is also stored in
        // slot.networkName as a side effect.
        if (simState != TelephonyManager.SIM_STATE_READY) return "";
        int netType = teleMgrUtil.getNetworkType(subId);
        slot.networkName = TeleMgrUtil.getNetworkTypeName(netType);


        if (StringUtils.isEmpty(slot.networkName) || slot.networkName.toUpperCase().equals("UNKNOWN")) {
            netType = teleMgrUtil.getVoiceNetworkType(subId);
            slot.networkName = TeleMgrUtil.getNetworkTypeName(netType);

            if (StringUtils.isEmpty(slot.networkName) || slot.networkName.toUpperCase().equals("UNKNOWN")) {
                netType = teleMgrUtil.getDataNetworkType(subId);
                slot.networkName = TeleMgrUtil.getNetworkTypeName(netType);
            }
        }

        return slot.networkName;
    }


    public interface OnRefreshPhoneInfo {
        void onRefresh(Map<Object, Object> params);
    }


    /**
     * The new object registers itself with CellularCollector: index 0 becomes slotInfo1 and any
     * other index replaces slotInfo2. It also sets CellularCollector.context, so the most recently
     * built SlotInfo decides that shared context.
     */
    public SlotInfo(Context context, int index, OnRefreshPhoneInfo onRefreshPhoneInfo) {
        this.ctx = context;
        this.slotIndex = index;
        CellularCollector.context = context;
        // Slot 0 (card 1) is CellularCollector's slotInfo1; every other index is its slotInfo2.
        if (slotIndex == 0) {
            CellularCollector.slotInfo1 = this;
        } else {
            CellularCollector.slotInfo2 = this;
        }
        this.refresh = onRefreshPhoneInfo;
        teleMgrUtil = new TeleMgrUtil(context);
        int[] subIds = SubMgrUtil.subIds(slotIndex);
        // When the slot has no subscription ids, subId becomes -1, and that -1 is also what is
        // passed to SubMgrUtil.phoneId.
        if (subIds == null || subIds.length <= 0) {
            subId = -1;
        } else {
            this.subId = subIds[0];
        }
        this.phoneId = SubMgrUtil.phoneId(subId);
    }


    /**
     * The subId argument is ignored. The refresh always uses the subId fixed in the constructor
     * and runs later, on the executor.
     */
    public void onChange(int subId) {
        handler.sendEmptyMessage(0);
    }

    private void refreshSIMInfo() {

        // When the SIM is not ready, the object resets to an empty Slot, drops the service state,
        // cell lists and cached rows, and still notifies the callback, so listeners see the empty
        // state. No CSV row is cached in this case.
        simState = teleMgrUtil.getSimState(slotIndex);
        if (simState != TelephonyManager.SIM_STATE_READY) {
            slot = new Slot();
            servieState = null;
            clearList();
            cacheInfos.clear();
            OnRefreshPhoneInfo refresh = this.refresh;
            if (refresh != null) refresh.onRefresh(convertMapData());

            return;
        }

        // These reads run only for a ready SIM. Values keyed by subId are per subscription, while
        // the IMEI and MEID are looked up by slotIndex.
        slot.imsi = teleMgrUtil.getSubscriberId(subId);
        slot.iccid = SubMgrUtil.getICCID(ctx, subId);

        getNetworkTypeName();

        slot.imei = teleMgrUtil.getImei(slotIndex);
        slot.meid = teleMgrUtil.getMeid(slotIndex);
        slot.phoneNumber = teleMgrUtil.getPhoneNumber(subId);


        String networkOperator = teleMgrUtil.getMCCMNC(subId);

        // If telephony gives no MCC/MNC string, the operator numeric from the last stored
        // ServiceState is used instead.
        if (StringUtils.isEmpty(networkOperator) && null != servieState) {
            networkOperator = servieState.getOperatorNumeric();
        }

        if (!StringUtils.isEmpty(networkOperator)) {
            // The first three characters become the MCC and the rest the MNC; "46011" gives mcc
            // "460" and mnc "11". The string must have at least three characters.
            slot.mcc = networkOperator.substring(0, 3);
            slot.mnc = networkOperator.substring(3);
        }

        // iccidInfo is reset on each refresh so the text does not build up. Non-empty parts are
        // appended in a fixed order (operator, province, city, year, supplier), separated by
        // spaces. If telephony gave no phone number, the msisdn decoded from the ICCID fills it.
        IccidAnalyser.IccidInfo iccidInfo = IccidAnalyser.create(slot.iccid);
        slot.iccidInfo = "";
        if (iccidInfo != null) {
            if (StringUtils.isEmpty(slot.phoneNumber)) {
                slot.phoneNumber = iccidInfo.msisdn;
            }

            if (!StringUtils.isEmpty(iccidInfo.operator)) {
                slot.iccidInfo += iccidInfo.operator;
            }

            if (!StringUtils.isEmpty(iccidInfo.province)) {
                slot.iccidInfo += " " + iccidInfo.province;
            }

            if (!StringUtils.isEmpty(iccidInfo.city)) {
                slot.iccidInfo += " " + iccidInfo.city;
            }

            if (!StringUtils.isEmpty(iccidInfo.year)) {
                slot.iccidInfo += " " + iccidInfo.year;
            }

            if (!StringUtils.isEmpty(iccidInfo.supplier)) {
                slot.iccidInfo += " " + iccidInfo.supplier;
            }
        }


        // SIM operator name fallbacks, in order: the telephony SIM operator name, then the carrier
        // name from the active subscription, then a fixed name chosen by the isCMCC, isCNCC and
        // isCUCC checks. The fixed name is used only when an MNC is known.
        slot.simoperator = teleMgrUtil.getSimOperatorName(subId);
        if (StringUtils.isEmpty(slot.simoperator)) {
            slot.simoperator = SubscriptionInfoUtil.getCarrierName2(SubMgrUtil.getActiveSubInfo(subId, SubMgrUtil.getSubscriptionManager(ctx)));

            if (StringUtils.isEmpty(slot.simoperator) && !StringUtils.isEmpty(slot.mnc)) {
                if (slot.isCMCC()) {
                    slot.simoperator = "中国移动";
                } else if (slot.isCNCC()) {
                    slot.simoperator = "中国电信";
                } else if (slot.isCUCC()) {
                    slot.simoperator = "中国联通";
                }
            }
        }

        slot.netoperator = teleMgrUtil.getNetworkOperatorName(subId);

        // Turns the network-type name into the serving cell's label. A WCDMA-family type is
        // labelled TDSCDMA when slot.isCMCC() is true, matching the same rule in parseCell.
        CELL_TYPE cellType = cellType();
        if (cellType == CELL_TYPE.TYPE_CDMA) {
            slot.cell.type = "CDMA";
        } else if (cellType == CELL_TYPE.TYPE_GSM) {
            slot.cell.type = "GSM";
        } else if (cellType == CELL_TYPE.TYPE_LTE) {
            slot.cell.type = "LTE";
        } else if (cellType == CELL_TYPE.TYPE_NR) {
            slot.cell.type = "NR";
        } else if (cellType == CELL_TYPE.TYPE_WCDMA) {
            if (slot.isCMCC()) {
                slot.cell.type = "TDSCDMA";
            } else {
                slot.cell.type = "WCDMA";
            }
        } else {
            slot.cell.type = "UNKNOWN";
        }

        try {
            // selectCellInfoBySolt runs before cellList1 and cellList2 are read. Any exception in
            // this block is printed and swallowed, so the callback and the cache step below still
            // run.
            CellularCollector.selectCellInfoBySolt();

            // Neighbours are rebuilt from scratch on every refresh. slot.cell is not reset; new
            // readings are merged into it.
            slot.ncells.clear();


            List<CellInfo> cellInfos = new LinkedList<>();
            if (cellList1 != null) {
                cellInfos.addAll(cellList1);
            }

            if (cellList2 != null) {
                cellInfos.addAll(cellList2);
            }

            boolean isServingCell = false;
            for (CellInfo cellInfo : cellInfos) {
                Cell cell = new Cell();
                parseCell(cellInfo, cell);


                // The first cell in the combined list always becomes the serving cell. A later
                // cell that isEquals the serving cell is merged into it too, and every other cell
                // becomes a neighbour. For example, with cells A, B, A', A is served, B is a
                // neighbour, and A' merges into the serving cell only if isEquals matches.
                if (slot.cell.isEquals(cell) || !isServingCell) {
                    isServingCell = true;
                    slot.cell.mergeFrom(cell);
                } else {
                    slot.ncells.add(cell);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The callback runs first, and its convertMapData call replaces lastSigns. The CSV row
        // cached right after is then built against the signal map the listener was just given.
        OnRefreshPhoneInfo refresh = this.refresh;
        if (refresh != null) refresh.onRefresh(convertMapData());

        inertCacheInfo();
    }


    /**
     * Builds the display map with the keys INDEX, SIM, OP, OP_NAME, CMU, SIGN and CELLS; the inner
     * maps keep insertion order for display. Posting message 5 queues an IP/DNS refresh, so the
     * public IPs and DNS servers shown here are those fetched before this call.
     */
    public Map<Object, Object> convertMapData() {
        handler.sendEmptyMessage(5);

        Map<Object, Object> data = new HashMap<>();
        LinkedHashMap<String, String> simParams = new LinkedHashMap<String, String>();

        simParams.put("系统", "Android" + Build.VERSION.RELEASE);
        simParams.put("手机", Build.MODEL);


        if (!StringUtils.isEmpty(slot.meid)) {
            simParams.put("MEID", slot.meid);
        }
        if (!StringUtils.isEmpty(slot.imei)) {
            simParams.put("IMEI", slot.imei);
        }

        if (!StringUtils.isEmpty(slot.simoperator)) {
            simParams.put("SIM 运营商", slot.simoperator);
        }
        simParams.put("CPUModel", PhoneUtil.Hardware.getCpuName());
        // Local addresses are looked up live here, while the public ones come from the ipv4 and
        // ipv6 fields. The IPv6 entries get a placeholder text when absent, but a missing IPv4 is
        // simply left out.
        if(IPTools.getLocalIPv4Address() != null){
            simParams.put("IPv4", IPTools.getLocalIPv4Address().getHostAddress());
        }
        if(IpUtil.getLocalIpInfo() != null){
            simParams.put("IPv6", IpUtil.getLocalIpInfo().getIpv6());
        }else{
            simParams.put("IPv6", "未分配");
        }
        if(ipv4 != null){
            simParams.put("公网IPv4", ipv4.getIp());
        }
        if(ipv6 != null){
            simParams.put("公网IPv6", ipv6.getIp());
        }else{
            simParams.put("公网IPv6", "未分配");
        }
        if (!PhoneUtil.Hardware.getMaxCpuFreq().isEmpty()) {
            simParams.put("CPU最大频率", PhoneUtil.Hardware.getMaxCpuFreq() + "kHz");
        }
        if (!PhoneUtil.Hardware.getMinCpuFreq().isEmpty()) {
            simParams.put("CPU最小频率", PhoneUtil.Hardware.getMinCpuFreq() + "kHz");
        }
        if (!PhoneUtil.Hardware.getCurCpuFreq().isEmpty()) {
            simParams.put("CPU当前频率", PhoneUtil.Hardware.getCurCpuFreq() + "kHz");
        }
        if(!dns1.isEmpty()){
            simParams.put("DNS1", dns1);
        }
        if(!dns2.isEmpty()){
            simParams.put("DNS2", dns2);
        }

        if (!StringUtils.isEmpty(slot.imsi)) {
            simParams.put("SIM IMSI", slot.imsi);
        }

        if (!StringUtils.isEmpty(slot.iccid)) {
            simParams.put("ICCID", slot.iccid);
        }

        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("ICCID 信息", slot.iccidInfo);
        }

        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("电话号码", slot.phoneNumber);
        }

        data.put("INDEX", slotIndex);
        data.put("SIM", simParams);


        LinkedHashMap<String, String> opParams = new LinkedHashMap<>();
        opParams.put("运营商", slot.netoperator);
        opParams.put("MCC", slot.mcc);
        opParams.put("MNC", slot.mnc);

        data.put("OP", opParams);

        // Any slot for which neither isCMCC nor isCUCC holds, including one with an empty MNC,
        // gets the third operator name.
        if (slot.isCMCC()) {
            data.put("OP_NAME", "中国移动");
        } else if (slot.isCUCC()) {
            data.put("OP_NAME", "中国联通");
        } else {
            data.put("OP_NAME", "中国电信");
        }


        LinkedHashMap<String, String> cmuParams = new LinkedHashMap<>();
        // Altitude comes from LocationPlugin's own altitude when it is positive, otherwise from
        // the location fix when that is positive; otherwise it is left out. Coordinates are shown
        // as longitude/latitude to six decimals.
        TencentLocation location = LocationPlugin.Companion.getAMapLocation();
        if (location != null) {
            cmuParams.put("经纬度", String.format("%.6f/%.6f", location.getLongitude(), location.getLatitude()));
            cmuParams.put("位置", location.getAddress());
        }

        if (LocationPlugin.Companion.getAltitude() > 0.0) {
            cmuParams.put("海拔", (int) LocationPlugin.Companion.getAltitude() + "m");
        } else if (location != null) {
            double altitude = location.getAltitude();
            if (altitude > 0) {
                cmuParams.put("海拔", (int) altitude + "m");
            }
        }
        // This call also rewrites slot.networkName and returns "" when the SIM is not ready.
        cmuParams.put("数据网", getNetworkTypeName());

        if (!StringUtils.isEmpty(slot.cell.type)) {
            cmuParams.put("小区类型", slot.cell.type);
        }

        // The fourth showValues argument is whether the MCC is "460". The serving cell and the
        // neighbours use different flag sets.
        cmuParams.putAll(slot.cell.showValues(true, false, true, "460".equals(slot.mcc), false));
        data.put("CMU", cmuParams);

        // The previous signal map is passed in, and the new one is kept as lastSigns for the next
        // render.
        LinkedHashMap<String, String> signParams = slot.cell.signals(lastSigns);
        data.put("SIGN", signParams);
        lastSigns = signParams;

        // Neighbour cells are grouped by type, in the order each type first appears; cells whose
        // showValues map is empty are skipped. Each group is padded by handleKpis so every row in
        // a group has the same keys.
        List<LinkedHashMap<String, String>> cellsParams = new ArrayList<>();
        Iterator<Cell> cellIt = slot.ncells.iterator();

        LinkedHashMap<String, List<LinkedHashMap<String, String>>> typeMap = new LinkedHashMap<String, List<LinkedHashMap<String, String>>>();
        while (cellIt.hasNext()) {
            Cell cell = cellIt.next();
            LinkedHashMap<String, String> p = cell.showValues(false, false, true, "460".equals(slot.mcc), true);
            if (p.isEmpty()) continue;
            p.put("TYPE", cell.type);

            if (!typeMap.containsKey(cell.type)) {
                typeMap.put(cell.type, new ArrayList<LinkedHashMap<String, String>>());
            }
            typeMap.get(cell.type).add(p);
        }

        for (String type : typeMap.keySet()) {
            handleKpis(typeMap.get(type));
            cellsParams.addAll(typeMap.get(type));
        }

        data.put("CELLS", cellsParams);

        return data;
    }


    /**
     * Same data as convertMapData, with lowercase keys, but without IPs, CPU or DNS details, and
     * without posting the IP/DNS refresh. Altitude is written whenever a location exists, taken
     * directly from LocationPlugin with no positive check.
     */
    public Map<Object, Object> convertMapData2() {
        Map<Object, Object> data = new HashMap<>();

        LinkedHashMap<String, String> simParams = new LinkedHashMap<String, String>();

        if (!StringUtils.isEmpty(slot.meid)) {
            simParams.put("meid", slot.meid);
        }
        if (!StringUtils.isEmpty(slot.imei)) {
            simParams.put("imei", slot.imei);
        }

        if (!StringUtils.isEmpty(slot.simoperator)) {
            simParams.put("op", slot.simoperator);
        }

        if (!StringUtils.isEmpty(slot.imsi)) {
            simParams.put("imsi", slot.imsi);
        }

        if (!StringUtils.isEmpty(slot.iccid)) {
            simParams.put("iccid", slot.iccid);
        }

        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("iccid_info", slot.iccidInfo);
        }

        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("phone", slot.phoneNumber);
        }


        simParams.put("op", slot.netoperator);
        simParams.put("mcc", slot.mcc);
        simParams.put("mnc", slot.mnc);

        simParams.put("index", slotIndex + "");

        data.put("sim", simParams);

        if (slot.isCMCC()) {
            data.put("operator", "中国移动");
        } else if (slot.isCUCC()) {
            data.put("operator", "中国联通");
        } else {
            data.put("operator", "中国电信");
        }


        LinkedHashMap<String, String> cmuParams = new LinkedHashMap<>();
        TencentLocation location = LocationPlugin.Companion.getAMapLocation();
        // All four location entries depend only on a location fix being present; the altitude
        // entry can be 0.
        if(location != null) {
            cmuParams.put("lon", location.getLongitude() + "");
            cmuParams.put("lat", location.getLatitude() + "");
            cmuParams.put("address", location.getAddress());
            cmuParams.put("altitude", (int) LocationPlugin.Companion.getAltitude() + "");
        }

        cmuParams.put("net", getNetworkTypeName());

        if (!StringUtils.isEmpty(slot.cell.type)) {
            cmuParams.put("type", slot.cell.type);
        }


        cmuParams.putAll(slot.cell.showValues(true, false, true, "460".equals(slot.mcc), false));
        data.put("cmu", cmuParams);

        LinkedHashMap<String, String> signParams = slot.cell.signals(lastSigns);
        data.put("signs", signParams);

        List<LinkedHashMap<String, String>> cellsParams = new ArrayList<>();
        Iterator<Cell> cellIt = slot.ncells.iterator();

        LinkedHashMap<String, List<LinkedHashMap<String, String>>> typeMap = new LinkedHashMap<String, List<LinkedHashMap<String, String>>>();
        while (cellIt.hasNext()) {
            Cell cell = cellIt.next();
            LinkedHashMap<String, String> p = cell.showValues(false, false, true, "460".equals(slot.mcc), true);
            if (p.isEmpty()) continue;
            p.put("TYPE", cell.type);

            if (!typeMap.containsKey(cell.type)) {
                typeMap.put(cell.type, new ArrayList<LinkedHashMap<String, String>>());
            }
            typeMap.get(cell.type).add(p);
        }

        for (String type : typeMap.keySet()) {
            handleKpis(typeMap.get(type));
            cellsParams.addAll(typeMap.get(type));
        }

        data.put("cells", cellsParams);
        lastSigns = signParams;

        return data;
    }


    /**
     * Pads a group of neighbour maps to the union of their keys. A missing key is appended with
     * value "-", and appended keys follow sorted order because the union is a TreeSet. For
     * example, [{PCI,RSRP},{PCI}] becomes [{PCI,RSRP},{PCI,RSRP:"-"}]. A list of zero or one map
     * is left unchanged.
     */
    private void handleKpis(List<LinkedHashMap<String, String>> list) {
        if (list.size() > 1) {
            final TreeSet<String> set = new TreeSet<String>(list.get(0).keySet());
            for (LinkedHashMap<String, String> map : list) {
                set.addAll(map.keySet());
            }

            for (LinkedHashMap<String, String> map : list) {
                for (String key : set) {
                    if (!map.containsKey(key)) {
                        map.put(key, "-");
                    }
                }
            }
        }

    }


    /**
     * Produces a pretty-printed JSON report with a one-line header giving card slotIndex+1 and the
     * current time. The map goes through org.json into text, then is parsed back with Gson so
     * setPrettyPrinting can format it.
     */
    public String exportSignInfo() {
        Map<String, Object> result = new LinkedHashMap<>();

        //手机
        LinkedHashMap<String, String> simParams = new LinkedHashMap<String, String>();
        simParams.put("系统", Build.VERSION.RELEASE);
        simParams.put("手机", Build.BRAND);
        if (!StringUtils.isEmpty(slot.meid)) {
            simParams.put("MEID", slot.meid);
        }
        if (!StringUtils.isEmpty(slot.imei)) {
            simParams.put("IMEI", slot.imei);
        }
        if (!StringUtils.isEmpty(slot.simoperator)) {
            simParams.put("SIM 运营商", slot.simoperator);
        }
        if (!StringUtils.isEmpty(slot.imsi)) {
            simParams.put("SIM IMSI", slot.imsi);
        }
        if (!StringUtils.isEmpty(slot.iccid)) {
            simParams.put("ICCID", slot.iccid);
        }
        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("ICCID 信息", slot.iccidInfo);
        }
        if (!StringUtils.isEmpty(slot.iccidInfo)) {
            simParams.put("电话号码", slot.phoneNumber);
        }
        result.put("手机信息", simParams);

        //网络运营商
        LinkedHashMap<String, String> opsParams = new LinkedHashMap<>();
        opsParams.put("运营商", slot.netoperator);

        opsParams.put("MCC", slot.mcc);
        opsParams.put("MNC", slot.mnc);
        result.put("网络运营商", opsParams);


        //信号数据
        LinkedHashMap<String, String> signParams = new LinkedHashMap<String, String>();

        // alt starts at -1 so that, without a location fix, the positive check leaves altitude
        // out. Here only the fix's own altitude is used, formatted to two decimals.
        double alt = -1;
        TencentLocation location = LocationPlugin.Companion.getAMapLocation();
        if (location != null) {
            signParams.put("经纬度", String.format("%.6f/%.6f", location.getLongitude(), location.getLatitude()));
            alt = location.getAltitude();

            signParams.put("位置", location.getAddress());
        }
        if(alt > 0){
            signParams.put("海拔", String.format("%.2fm", alt));
        }

        // The network name and cell type sit at the top level of the report, beside the 信号数据
        // block, not inside it.
        result.put("数据网", getNetworkTypeName());
        if (!StringUtils.isEmpty(slot.cell.type)) {
            result.put("小区类型", slot.cell.type);
        }


        signParams.putAll(slot.cell.showValues(true, false, true, "460".equals(slot.mcc), false));

        // Signal values are merged after the showValues entries, so a signal with the same label
        // overrides the shown value.
        LinkedHashMap<String, String> sign2Params = slot.cell.signals(lastSigns);
        signParams.putAll(sign2Params);
        result.put("信号数据", signParams);

        List<LinkedHashMap<String, String>> cellParams = new ArrayList<>();
        Iterator<Cell> cellIt = slot.ncells.iterator();
        while (cellIt.hasNext()) {
            Cell cell = cellIt.next();
            LinkedHashMap<String, String> p = cell.showValues(false, false, true, "460".equals(slot.mcc), true);
            if (p.isEmpty()) continue;
            p.put("小区类型", cell.type);
            cellParams.add(p);
        }
        // Unlike the map renderers, neighbours here are neither grouped by type nor padded with
        // "-".
        result.put("邻小区", cellParams);

        JSONObject data = new JSONObject(result);
        JsonParser parse = new JsonParser();
        JsonObject json = parse.parse(data.toString()).getAsJsonObject();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return "/***网查查" +
                " (卡"+(slotIndex+1)+")" +

                " " + TimeUtils.millis2String(new Date().getTime()) + " ***/\n" + gson.toJson(json);
    }


    //获取当前信号指标导出数据(csv格式)
    public String convertCurSignExportInfo() {
        // Builds one CSV row matching SIGNS: quoted time with milliseconds, latitude, longitude,
        // cell type, then the 35 remaining SIGNS columns. A column with no value becomes "".
        // Returns null when no cell type is known, so callers skip the row.
        if (StringUtils.isEmpty(slot.cell.type)) return null;

        long ts = new Date().getTime();

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\"" + TimeUtils.millis2String(ts, "yyyy-MM-dd HH:mm:ss.SSS")+"\"");
        stringBuffer.append(",");

        TencentLocation location = LocationPlugin.Companion.getAMapLocation();
        // The CSV writes latitude before longitude, the reverse of the "经纬度" display entries.
        stringBuffer.append(location != null ? "\"" + location.getLatitude() + "\"" : "\"\"");
        stringBuffer.append(",");

        stringBuffer.append((location != null ? "\"" + location.getLongitude() + "\"" : "\"\""));
        stringBuffer.append(",");

        stringBuffer.append("\"" + slot.cell.type+"\"");
        stringBuffer.append(",");

        Map<String, String> signParams = new LinkedHashMap<>();

        Map<String, String> shown = slot.cell.showValues(true, false, true, "460".equals(slot.mcc), false);

        Map<String, String> sign2Params = slot.cell.signals(lastSigns);
        // Signal values overwrite shown values with the same label before normalisation.
        shown.putAll(sign2Params);
        // Labels are keyed by their normalised column name; two labels that normalise to the same
        // name collide, and the later one wins.
        for (Map.Entry<String, String> item : shown.entrySet()) {
            signParams.put(column(item.getKey()), item.getValue());
        }

        // Starts at index 4 because time, latitude, longitude and type were written above.
        for (int i = 4; i < SIGNS.length; i++) {
            if (!signParams.containsKey(column(SIGNS[i]))) {
                stringBuffer.append("\"\"");
                stringBuffer.append(",");
            } else {
                String value = signParams.get(column(SIGNS[i]));
                stringBuffer.append("\"" + value + "\"");
                stringBuffer.append(",");
            }

        }
        // Drops the trailing comma. The loop always runs 35 times, so there is always a comma to
        // remove.
        stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());

        return stringBuffer.toString();
    }

    /**
     * A shown label as its CSV column: its lines but the last (the Chinese caption), in capitals,
     * letters and digits only; "RSRP\n信号接收功率" and "RSRP" give RSRP, "BAND WIDTH" and
     * "BAND_WIDTH" give BANDWIDTH, "EARFCN ↓↑" gives EARFCN.
     */
    private static String column(String label) {
        // A single-line label keeps everything, but non-ASCII characters are removed, so a label
        // made only of Chinese text gives "".
        int last = label.lastIndexOf('\n');
        return (last < 0 ? label : label.substring(0, last)).toUpperCase().replaceAll("[^A-Z0-9]", "");
    }


    //保存一次缓存信号指标数据
    private void inertCacheInfo() {
        // Rows are only cached when a cell type is known. The oldest entry is removed when the
        // size is over 500 before the insert, so the cache grows to at most 501: 501 → remove →
        // 500 → put → 501. Two rows in the same millisecond share a key, and the later one
        // replaces the earlier.
        if (StringUtils.isEmpty(slot.cell.type)) return;
        if (cacheInfos.size() > 500) {
            // 移除最早的一条记录
            cacheInfos.remove(cacheInfos.keySet().iterator().next());
        }
        String curData = convertCurSignExportInfo();
        if (!StringUtils.isEmpty(curData)) {
            cacheInfos.put(new Date().getTime(), curData);
        }
    }

    // 导出
    public String exportFileInfo(long startTime) {
        // Writes the 39 SIGNS names as a quoted CRLF-terminated header, then each cached row whose
        // timestamp is at least startTime; startTime 0 exports everything. If no cached row
        // qualifies, one live row from convertCurSignExportInfo is written instead, when a cell
        // type is known.
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < SIGNS.length; i++) {
            stringBuffer.append("\"" + SIGNS[i] + "\"");
            stringBuffer.append(",");
        }
        stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
        stringBuffer.append("\r\n");

        boolean isExistRecord = false;
        Iterator<Long> iterator = cacheInfos.keySet().iterator();
        while (iterator.hasNext()) {
            Long ts = iterator.next();
            if (ts < startTime) {
                continue;
            }
            isExistRecord = true;
            stringBuffer.append(cacheInfos.get(ts));
            stringBuffer.append("\r\n");
        }

        if (!isExistRecord) {
            String curData = convertCurSignExportInfo();
            if (!StringUtils.isEmpty(curData)) {
                stringBuffer.append(curData);
                stringBuffer.append("\r\n");
            }
        }


        return stringBuffer.toString();
    }


    /**
     * On a GSM-style location, the LAC/CID pair is read as TAC/ECI when the network type name
     * contains "lte", and as LAC/CI (plus PSC) otherwise. A CDMA location fills NID, BID and SID.
     * Nothing is written when either argument is null.
     */
    public void setCellLocation(CellLocation location, Cell cell) {
        if (location == null || cell == null) return;

        this.cellLocation = location;
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) location;
            String type = getNetworkTypeName();
            boolean isLte = type != null && type.toLowerCase().contains("lte");
            if (isLte) {
                cell.tac = filterInvalid(gsmLocation.getLac(), tacInvalids);
                cell.eci = filterInvalid(gsmLocation.getCid(), eciInvalids);
            } else {
                cell.lac = filterInvalid(gsmLocation.getLac(), lacInvalids);
                cell.ci = filterInvalid(gsmLocation.getCid(), ciInvalids);
                if (Build.VERSION.SDK_INT > 8) {
                    cell.psc = filterInvalid(gsmLocation.getPsc(), pscInvalids);
                }
            }
        }

        // cdma cell info

        if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
            cell.nid = filterInvalid(cdmaLocation.getNetworkId(), nidInvalids);
            cell.bid = filterInvalid(cdmaLocation.getBaseStationId(), bidInvalids);
            cell.sid = filterInvalid(cdmaLocation.getSystemId(), sidInvalids);
        }

    }


    /**
     * Fills signal values in three passes, each able to overwrite the one before: the legacy
     * getters, then a reflective scan of SignalStrength's declared fields, then on Android Q and
     * later the per-technology strengths through setSignal2.
     */
    public void setSignal(SignalStrength signal, Cell cell) {
        if (signal == null || cell == null) return;
        this.signalStrength = signal;
        // cdma info
        cell.cdmadbm = filterInvalid(signal.getCdmaDbm(), cdmaDbmInvalids);
        cell.cdmaecio = filterInvalid(signal.getCdmaEcio(), cdmaEcioInvalids);
        cell.evdodbm = filterInvalid(signal.getEvdoDbm(), evdoDbmInvalids);
        cell.evdoecio = filterInvalid(signal.getEvdoEcio(), evdoEcioInvalids);
        cell.evdosnr = filterInvalid(signal.getEvdoSnr(), evdoSnrInvalids);

        // A reading of 1–31 is treated as ASU and converted with 2·ASU − 113, so 20 gives −73 dBm.
        // A value strictly between −113 and −1 is taken as dBm already. Any other value leaves
        // rxlev unchanged.
        int mGsmSignalStrength = signal.getGsmSignalStrength();
        if (mGsmSignalStrength > 0 && mGsmSignalStrength <= 31)
            cell.rxlev = mGsmSignalStrength * 2 - 113;
        else if (mGsmSignalStrength < -1 && mGsmSignalStrength > -113) {
            cell.rxlev = mGsmSignalStrength;
        }
        try {
            String result = "";
            // Each field is matched by a lowercased substring of its name, so any Number field
            // whose name contains "td" is treated as an rxlev candidate. Access failures end the
            // scan silently.
            for (Field field : signal.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                String name = field.getName().toLowerCase();
                result += (name + ",");

                Object data = field.get(signal);
                if (data == null || !(data instanceof Number)) continue;
                Number number = (Number) data;

                // A positive raw value is converted from ASU first; 31 gives −51 dBm. The result
                // is then filtered.
                if (name.contains("ltesignalstrength")) { //rssi
                    if (number.intValue() > 0) {
                        cell.rssi = filterInvalid((number.intValue() * 2 - 113), rssiInvalids);
                    } else {
                        cell.rssi = filterInvalid(number.intValue(), rssiInvalids);
                    }
                }

                if (name.contains("ltersrp")) {
                    cell.rsrp = filterInvalid(number.intValue(), rsrpInvalids);
                }

                if (name.contains("ltersrq")) {
                    cell.rsrq = filterInvalid(number.intValue(), rsrqInvalids);
                }

                if (name.contains("lterssnr")) {
                    parseSinr(number, cell);
                }

                if (name.contains("td")) {
                    if (number.intValue() < -1 && number.intValue() > -113) {
                        cell.rxlev = number.intValue();
                    }
                }
            }

        } catch (IllegalAccessException e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> signalStrengths = signal.getCellSignalStrengths();
            if (signalStrengths != null && signalStrengths.size() > 0) {
                for (CellSignalStrength s : signalStrengths) {
                    setSignal2(s, cell);
                }
            }
        }
    }


    /**
     * Copies one technology-specific strength into the cell. An unknown subclass leaves the cell
     * unchanged. Each branch overwrites only its own fields.
     */
    private void setSignal2(CellSignalStrength signal, Cell cell) {
        if (Build.VERSION.SDK_INT < 17) return;
        if (signal == null || cell == null) return;

        if (signal instanceof CellSignalStrengthLte) {
            CellSignalStrengthLte signalLte = (CellSignalStrengthLte) signal;
            Number rssi = CellSignalStrengthUtil.getRssi(ctx, signalLte);
            if (rssi != null) {
                if (rssi.intValue() > 0) {
                    cell.rssi = filterInvalid((rssi.intValue() * 2 - 113), rssiInvalids);
                } else {
                    cell.rssi = filterInvalid(rssi.intValue(), rssiInvalids);
                }
            }
            cell.rsrp = filterInvalid(signalLte.getDbm(), rsrpInvalids);
            Number rsrQ = CellSignalStrengthUtil.getRsrq(signalLte);
            // A missing RSRQ becomes 0, which rsrqInvalids turns into null.
            cell.rsrq = filterInvalid((rsrQ != null ? rsrQ.intValue() : 0), rsrqInvalids);
            Number rsSnr = CellSignalStrengthUtil.getRssnr(signalLte);
            parseSinr(rsSnr, cell);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cell.cqi = filterInvalid(signalLte.getCqi(), cqiInvalids);
            }
        } else if (signal instanceof CellSignalStrengthGsm) {
            CellSignalStrengthGsm signalGsm = (CellSignalStrengthGsm) signal;
            cell.rxlev = filterInvalid(signalGsm.getDbm(), rxlevInvalids);
        } else if (Build.VERSION.SDK_INT > 17 && signal instanceof CellSignalStrengthWcdma) {
            CellSignalStrengthWcdma signalWcdma = (CellSignalStrengthWcdma) signal;
            cell.rxlev = filterInvalid(signalWcdma.getDbm(), rxlevInvalids);
        } else if (signal instanceof CellSignalStrengthCdma) {
            CellSignalStrengthCdma signalCdma = (CellSignalStrengthCdma) signal;
            cell.cdmadbm = filterInvalid(signalCdma.getCdmaDbm(), cdmaDbmInvalids);
            cell.cdmaecio = filterInvalid(signalCdma.getCdmaEcio(), cdmaEcioInvalids);
            cell.evdodbm = filterInvalid(signalCdma.getEvdoDbm(), evdoDbmInvalids);
            cell.evdoecio = filterInvalid(signalCdma.getEvdoEcio(), evdoEcioInvalids);
            cell.evdosnr = filterInvalid(signalCdma.getEvdoSnr(), evdoSnrInvalids);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && signal instanceof CellSignalStrengthNr) {
            CellSignalStrengthNr signalNr = (CellSignalStrengthNr) signal;
            // RSRP and RSRQ are forced negative whatever sign the platform reports, so 100 and
            // −100 both become −100. The SINR values keep their sign.
            cell.csi_rsrp = filterInvalid(Math.abs(signalNr.getCsiRsrp()) * -1, nrSignalInvalids);
            cell.csi_rsrq = filterInvalid(Math.abs(signalNr.getCsiRsrq()) * -1, nrSignalInvalids);
            cell.csi_sinr = filterInvalid(signalNr.getCsiSinr(), nrSignalInvalids);
            cell.ss_rsrp = filterInvalid(Math.abs(signalNr.getSsRsrp()) * -1, nrSignalInvalids);
            cell.ss_rsrq = filterInvalid(Math.abs(signalNr.getSsRsrq()) * -1, nrSignalInvalids);
            cell.ss_sinr = filterInvalid(signalNr.getSsSinr(), nrSignalInvalids);
        } else if (signal instanceof CellSignalStrengthTdscdma) {
            CellSignalStrengthTdscdma signalTdcdma = (CellSignalStrengthTdscdma) signal;
            cell.rxlev = filterInvalid(signalTdcdma.getDbm(), rxlevInvalids);
        }

    }


    /**
     * 过滤无效值
     *
     * @param signal
     * @param cell
     */
    private void parseSinr(Number signal, Cell cell) {
        // On a Huawei or Honor device, while sinrReliable is true, a value in (−30, 40] is
        // multiplied by ten; 12 becomes 120. Otherwise a value in [−500, 500] is kept as is, and
        // one beyond ±100 turns the scaling off for good. A value outside ±500 leaves cell.sinr
        // unchanged.
        String manufacturer = Build.BRAND;
        if (signal == null || cell == null) return;
        if (signal.intValue() <= 40 && signal.intValue() > -30
                && sinrReliable && manufacturer != null && (manufacturer.equalsIgnoreCase("Huawei") || manufacturer.equalsIgnoreCase("Honor"))) {
            cell.sinr = filterInvalid((int) (signal.intValue() * 10), sinrInvalids);
        } else if (signal.intValue() <= 500 && signal.intValue() >= -500) {
            if (signal.intValue() > 100 || signal.intValue() < -100) {
                sinrReliable = false;
            }
            cell.sinr = filterInvalid(signal.intValue(), sinrInvalids);
        }
    }


    /**
     * Returns null for Integer.MAX_VALUE and for any listed value, otherwise the boxed value. A
     * null or empty list checks only MAX_VALUE.
     */
    private static Integer filterInvalid(int value, int... badNumbers) {
        if (value == Integer.MAX_VALUE) return null;
        if (badNumbers != null) {
            for (int number : badNumbers) {
                if (value == number) return null;
            }
        }
        return value;
    }


    /**
     * Long counterpart used for the NR cell id, which getNci returns as a long.
     */
    private static Long filterInvalidLong(long value, long... badNumbers) {
        if (value == Long.MAX_VALUE) return null;
        if (badNumbers != null) {
            for (long number : badNumbers) {
                if (value == number) return null;
            }
        }
        return value;
    }


    /**
     * Fills cell from one CellInfo and returns whether any identity field came out non-null. Below
     * API 17 it fills nothing and returns true; NR and unrecognised types also return true. Each
     * branch also copies the signal strength through setSignal2.
     */
    public boolean parseCell(CellInfo info, Cell cell) {
        if (info == null || cell == null) return false;

        if (Build.VERSION.SDK_INT < 17) return true;

        if (info instanceof CellInfoLte) {
            if (cell.type == null || cell.type.equals(NONE_TYPE)) {
                cell.type = "LTE";
            }

            CellInfoLte cellInfoLte = (CellInfoLte) info;
            CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
            cellInfoLte.getCellSignalStrength();

            if (identityLte != null) {
                cell.tac = filterInvalid(identityLte.getTac(), tacInvalids);
                cell.pci = filterInvalid(identityLte.getPci(), pciInvalids);
                cell.eci = filterInvalid(identityLte.getCi(), eciInvalids);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cell.band_width = filterInvalid(identityLte.getBandwidth(), bandWidthInvalids);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cell.earfcn = filterInvalid(identityLte.getEarfcn(), earfcnInvalids);
                }
            }
            setSignal2(cellInfoLte.getCellSignalStrength(), cell);
            return cell.tac != null || cell.pci != null || cell.eci != null || cell.earfcn != null;
        } else if (info instanceof CellInfoGsm) {
            if (cell.type == null || cell.type.equals(NONE_TYPE)) {
                cell.type = "GSM";
            }

            CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
            CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
            if (identityGsm != null) {
                cell.lac = filterInvalid(identityGsm.getLac(), lacInvalids);
                cell.ci = filterInvalid(identityGsm.getCid(), ciInvalids);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cell.arfcn = filterInvalid(identityGsm.getArfcn(), arfcnInvalids);
                    cell.bsic = filterInvalid(identityGsm.getBsic(), bsicInvalids);
                }
            }
            setSignal2(cellInfoGsm.getCellSignalStrength(), cell);

            return cell.lac != null || cell.ci != null || cell.arfcn != null || cell.bsic != null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
            if (cell.type == null || cell.type.equals(NONE_TYPE)) {
                if (slot.isCMCC()) {
                    cell.type = "TDSCDMA";
                } else {
                    cell.type = "WCDMA";
                }
            }

            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
            CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
            if (identityWcdma != null) {
                cell.lac = filterInvalid(identityWcdma.getLac(), lacInvalids);
                cell.ci = filterInvalid(identityWcdma.getCid(), ciInvalids);
                cell.psc = filterInvalid(identityWcdma.getPsc(), pscInvalids);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cell.uarfcn = filterInvalid(identityWcdma.getUarfcn(), uarfcnInvalids);
                }
            }
            setSignal2(cellInfoWcdma.getCellSignalStrength(), cell);

            return cell.lac != null || cell.ci != null || cell.psc != null || cell.uarfcn != null;
        } else if (info instanceof CellInfoCdma) {

            if (cell.type == null || cell.type.equals(NONE_TYPE)) {
                cell.type = "CDMA";
            }

            CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
            CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();
            if (identityCdma != null) {
                cell.nid = filterInvalid(identityCdma.getNetworkId(), nidInvalids);
                cell.bid = filterInvalid(identityCdma.getBasestationId(), bidInvalids);
                cell.sid = filterInvalid(identityCdma.getSystemId(), sidInvalids);
            }
            setSignal2(cellInfoCdma.getCellSignalStrength(), cell);
            return cell.nid != null || cell.bid != null || cell.sid != null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
            if (cell.type == null || cell.type.equals(NONE_TYPE)) {
                cell.type = "NR";
            }

            CellInfoNr cellInfoNr = (CellInfoNr) info;
            CellIdentityNr identityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            // Only the NR ARFCN read is guarded. An exception there is printed, nrarfcn keeps its
            // previous value, and the other NR fields are still read.
            try {
                cell.nrarfcn = filterInvalid(identityNr.getNrarfcn(), nrarfcnInvalids);
            } catch (Exception e) {
                e.printStackTrace();
            }

            cell.nci = filterInvalidLong(identityNr.getNci(), nciInvalids);
            cell.nr_tac = filterInvalid(identityNr.getTac(), tacInvalids);
            cell.nr_pci = filterInvalid(identityNr.getPci(), pciInvalids);
            setSignal2(cellInfoNr.getCellSignalStrength(), cell);
        }

        return true;
    }

    /**
     * Empties the lists and sets them to null, so refreshSIMInfo sees no cells and isServingCell
     * must not be reached before initList runs again.
     */
    public void clearList() {
        if (cellList1 != null) {
            cellList1.clear();
            cellList1 = null;
        }

        if (cellList2 != null) {
            cellList2.clear();
            cellList2 = null;
        }
    }


    /**
     * Matches substrings of the lowercased network-type name, first match wins. "lte" is tested
     * before everything else, and "td"+"cdma" before plain "cdma", so "TD_SCDMA" gives TYPE_WCDMA;
     * "HSPA" matches "hs"+"pa" and also gives TYPE_WCDMA. The "" returned for a SIM that is not
     * ready matches nothing and gives null.
     */
    public CELL_TYPE cellType() {
        String ntype = getNetworkTypeName();
        if (ntype == null) return null;

        ntype = ntype.toLowerCase();

        if (ntype.contains("lte")) {
            return CELL_TYPE.TYPE_LTE;
        } else if (ntype.contains("gsm")) {
            return CELL_TYPE.TYPE_GSM;
        } else if (ntype.contains("gprs")) {
            return CELL_TYPE.TYPE_GSM;
        } else if (ntype.contains("edge")) {
            return CELL_TYPE.TYPE_GSM;
        } else if (ntype.contains("td") && ntype.contains("cdma")) {
            return CELL_TYPE.TYPE_WCDMA;
        } else if (ntype.contains("wcdma") || ntype.contains("umts") || (ntype.contains("hs") && ntype.contains("pa"))) {
            return CELL_TYPE.TYPE_WCDMA;
        } else if (ntype.contains("wlan")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("iwlan")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("cdma")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("1xrtt")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("evdo")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("ehrpd")) {
            return CELL_TYPE.TYPE_CDMA;
        } else if (ntype.contains("nr")) {
            return CELL_TYPE.TYPE_NR;
        } else {
            return null;
        }
    }


    public boolean isMobile() {
        return slot.isCMCC();
    }


    public boolean isUnicom() {
        return slot.isCUCC();
    }


    /**
     * Compares the concatenated MCC and MNC with the given string; mcc "460" and mnc "00" match
     * "46000".
     */
    public boolean isPlmn(String plmn) {
        String imsi = slot.mcc + slot.mnc;
        return imsi != null && imsi.equals(plmn);
    }


    /**
     * For CDMA, the base-station id must be positive, not MAX_VALUE, and equal to the stored
     * location's id; for other types, the cell id is compared with the GSM location's CID in the
     * same way. After a match, the method returns false if any same-kind entry in cellList1 has
     * that id, and true only when none does.
     */
    public boolean isServingCell(CellInfo info) {
        if (info == null || cellLocation == null) return false;

        if (info instanceof CellInfoCdma) {
            if (cellLocation instanceof CdmaCellLocation) {
                int bid = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                if (bid <= 0 || bid == Integer.MAX_VALUE) return false;

                if (bid == ((CdmaCellLocation) cellLocation).getBaseStationId()) {
                    for (CellInfo cinfo : cellList1) {
                        if (!(cinfo instanceof CellInfoCdma)) continue;
                        if (bid == ((CellInfoCdma) cinfo).getCellIdentity().getBasestationId()) return false;
                    }
                    return true;
                }
            }
        } else {
            if (cellLocation instanceof GsmCellLocation) {
                Number cid = CellInfoUtil.getCellId(ctx, info);
                if (cid == null) return false;
                int mcid = ((GsmCellLocation) cellLocation).getCid();
                if (mcid <= 0 || mcid == Integer.MAX_VALUE) return false;
                if (cid.intValue() == mcid) {
                    for (CellInfo cinfo : cellList1) {
                        if (cinfo instanceof CellInfoCdma) continue;
                        Number cinfocid = CellInfoUtil.getCellId(ctx, cinfo);
                        if (cinfocid != null && cinfocid.intValue() == cid.intValue()) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reuses the existing lists by clearing them and only allocates when a list is null.
     */
    public void initList() {
        if (cellList1 == null) {
            cellList1 = new ArrayList<>();
        } else {
            cellList1.clear();
        }

        if (cellList2 == null) {
            cellList2 = new ArrayList<>();
        } else {
            cellList2.clear();
        }
    }


}
