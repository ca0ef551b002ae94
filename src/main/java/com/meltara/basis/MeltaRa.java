/*
 * Static holder for the SDK's session state. The first successful initialize call checks its
 * arguments, sets up logging and preferences, and builds a UserInfo from the app key, spid,
 * optional uid and device details. It then starts data collection: below API 26 it starts
 * WdService, otherwise it posts event 1 to the init channel that InitProvider observes. The
 * terminal, signal and Wi-Fi fields are filled in later through the static setters, for example
 * from InitProvider's background thread, so their getters return null until then.
 */
package com.meltara.basis;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.meltara.utils.BuildUtil;
import com.meltara.basis.util.EquipmentInfoUtil;
import com.meltara.basis.util.LiveDataBus;
import com.meltara.basis.util.LogUtil;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.data.WifiData;

public class MeltaRa {

    public static Context appContext;

    private static UserInfo userInfo;

    private static TerminalData terminalData;

    private static SignalData signalData;

    private static WifiData wifiData;


    public static UserInfo initialize(Context context, String key, String spid) {
        return initialize(context, key, spid, null);
    }


    public static UserInfo initialize(Context context, String key, String spid, String uid) {
        return initializeOnce(context, key, spid, uid, true);
    }

    /**
     * Work is done only while userInfo is null. Once a call has succeeded, later calls return the
     * same object and ignore their arguments, including a different key or uid.
     */
    public static UserInfo initializeOnce(Context context, String key, String spid, String uid, boolean refresh) {
        if (userInfo == null) {
            doInitialize(context, key, spid, uid, refresh);
        }
        return userInfo;
    }

    private static void doInitialize(Context context, String key, String spid, String uid, boolean refresh) {

        // All checks run before any field is assigned, so a failed call throws
        // IllegalArgumentException and leaves userInfo null; the next initialize call tries again
        // from the start.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key is null");
        }
        if (TextUtils.isEmpty(spid)) {
            throw new IllegalArgumentException("spid is null");
        }
        appContext = context;
        LogUtil.init(context);
        SpUtil.init(appContext);
        userInfo = new UserInfo();
        userInfo.setAppKey(key);
        userInfo.setSpid(spid);
        userInfo.setVersion("1.5.0");

        // An empty or null uid leaves the uid unset; it can still be supplied later through
        // setUid.
        if (!TextUtils.isEmpty(uid)) {
            userInfo.setUid(uid);
        }
        userInfo.setSystemVersion(BuildUtil.getSystemCode());
        userInfo.setManufacturer(BuildUtil.getManufacturer());
        userInfo.setModel(BuildUtil.getModel());
        userInfo.setEquipmentType(EquipmentInfoUtil.getEquipmentType(appContext));
        userInfo.setUuid(BuildUtil.getUuid(appContext));
        // On API 26 and above, collection is started through the LiveDataBus event rather than a
        // started service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent service = new Intent(appContext, WdService.class);
            appContext.startService(service);
        } else {
            LiveDataBus.getInstance("com.meltara.scsp.livedata.action.init").postValue(1);
        }
    }

    /**
     * Returns false and stores nothing when called before initialization; after that, any uid,
     * including null, overwrites the stored one.
     */
    public static boolean setUid(String uid) {

        if (userInfo == null) {
            return false;
        }
        userInfo.setUid(uid);

        return true;
    }


    public static UserInfo getUserInfo() {
        return userInfo;
    }


    public static void setTerminalData(TerminalData terminalData) {
        MeltaRa.terminalData = terminalData;
    }

    public static void setSignalData(SignalData signalData) {
        MeltaRa.signalData = signalData;
    }

    public static void setWifiData(WifiData wifiData) {
        MeltaRa.wifiData = wifiData;
    }

    public static TerminalData getTerminalData() {
        return terminalData;
    }

    public static SignalData getSignalData() {
        return signalData;
    }

    public static WifiData getWifiData() {
        return wifiData;
    }
}
