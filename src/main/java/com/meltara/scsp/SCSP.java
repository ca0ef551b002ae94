/*
 * Keeps the SDK's process-wide state in static fields and runs one-time setup. That state is the
 * system parameters, config data, SSOP cache, device type ("TV" unless set) and the crash-capture
 * flag. initialize validates its arguments and builds SystemParams once. init then prepares SpUtil
 * and, in the main process only, optional crash capture, SLog, modules named in manifest meta-data
 * and a started ConfigServer. Accessors that go through systemParams depend on initialize having
 * run first.
 */
package com.meltara.scsp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.data.SSOPCacheData;
import com.meltara.scsp.server.ConfigServer;
import com.meltara.scsp.utils.AppUtil;
import com.meltara.scsp.utils.BuildUtil;
import com.meltara.scsp.utils.MetaDataUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.scsp.utils.UncatchException;

import java.lang.reflect.Method;

public class SCSP {

    private final static String TAG = "SCSP";

    /**
     * 版本号
     */
    public final static String version = "2.5.1";

    /**
     * Carries the arguments of initialize plus the application context and a UUID from BuildUtil.
     * clone is Object's shallow copy, so the copy shares the same Context and strings.
     */
    public static class SystemParams implements Cloneable {

        private Context context;

        private String uuid;

        private String appKey;

        private String spid;

        private String uid;

        private boolean isUseSSOPService = false;//是否使用安全服务

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String key) {
            this.appKey = key;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getSpid() {
            return spid;
        }

        public void setSpid(String spid) {
            this.spid = spid;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public boolean isUseSSOPService() {
            return isUseSSOPService;
        }

        public void setUseSSOPService(boolean useSSOPService) {
            isUseSSOPService = useSSOPService;
        }
    }

    /**
     * 初始化SCSP所需参数
     */
    private static SystemParams systemParams;

    /**
     * 本地配置文件
     */
    private static ConfigData configData;

    /**
     * 是否捕获异常
     */
    private static boolean isUncatchException;

    /**
     * 默认为TV
     */
    private static String devType = "TV";

    private static SSOPCacheData ssopCacheData;

    protected SCSP() {

    }

    /**
     * Creates an empty ConfigData when none is held, so it never returns null.
     */
    public static ConfigData getConfigData() {
        if (configData == null) {
            configData = new ConfigData();
        }
        return configData;
    }

    public static boolean isIsUncatchException() {
        return isUncatchException;
    }

    public static void setIsUncatchException(boolean isUncatchException) {
        SCSP.isUncatchException = isUncatchException;
    }

    public static String getDevType() {
        return devType;
    }

    public static void setDevType(String type) {
        devType = type;
    }

    public static void setConfigData(ConfigData config_Data) {
        configData = config_Data;
    }

    /**
     * Uses the same lazy creation as getConfigData, for the SSOP cache.
     */
    public static SSOPCacheData getSsopCacheData() {
        if (ssopCacheData == null) {
            ssopCacheData = new SSOPCacheData();
        }
        return ssopCacheData;
    }

    public static void setSsopCacheData(SSOPCacheData ssop_cache_data) {
        ssopCacheData = ssop_cache_data;
    }


    public static void initialize(Context context, String appKey, String spid, String uid) {
        // Defaults to no SSOP service and to isUseSpUUID true.
        initialize(context,appKey,spid,uid,false,true);
    }

    public static void initialize(Context context, String appKey, String spid, String uid, boolean isUseSSOPService) {
        initialize(context,appKey,spid,uid,isUseSSOPService,true);
    }

    public static void initialize(Context context, String appKey, String spid, String uid, boolean isUseSSOPService, boolean isUseSpUUID) {
        Log.d(TAG, "SCSP-version:" + version);
        SLog.d(TAG, "initialize-start:" + spid + "," + uid);
        // Only the first call with valid arguments takes effect. Later calls just log and return,
        // even when they pass a different key or uid.
        if (systemParams == null) {
            // Checked in the order context, appKey, spid. Each failure throws
            // IllegalArgumentException before any state is set, so a later call can retry.
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            if (TextUtils.isEmpty(appKey)) {
                throw new IllegalArgumentException("key is null");
            }
            if(TextUtils.isEmpty(spid)){
                throw new IllegalArgumentException("spid is null");
            }
            systemParams = new SystemParams();
            systemParams.setAppKey(appKey);
            systemParams.setSpid(spid);
            // uid is optional here and can be supplied later through setUid.
            if (!TextUtils.isEmpty(uid)) {
                systemParams.setUid(uid);
            }
            systemParams.setUseSSOPService(isUseSSOPService);
            systemParams.setContext(context.getApplicationContext());
            String uuid = BuildUtil.getUuid(context.getApplicationContext());
            systemParams.setUuid(uuid);
            // systemParams must be complete before init runs, because init reaches the context
            // through getContext.
            init();
            SLog.d(TAG, "initialize-end:" + spid + "," + uid);
        }
    }

    /**
     * Null until initialize succeeds.
     */
    public static SystemParams getSystemParams() {
        return systemParams;
    }

    /**
     * getContext and getUid throw NullPointerException before initialize, and setUid does too when
     * given a non-empty uid.
     */
    public static Context getContext(){
        return getSystemParams().getContext();
    }

    public static String getUid() {
        return systemParams.getUid();
    }

    public static void setUid(String uid) {
        // An empty or null uid leaves the current one unchanged.
        if(!TextUtils.isEmpty(uid)) {
            systemParams.setUid(uid);
        }
    }

    public static void setShowLog(boolean showLog){
        SLog.isShowLog = showLog;
    }

    public static void setRecordLog(boolean recordLog){
        SLog.isWriteLog = recordLog;
    }

    /**
     * 各种初始化操作
     */
    private static void init() {
        SpUtil.init(getContext());
        ConfigData configDataCache = SCSP.getConfigData();
        if (configDataCache != null) {
            setConfigData(configDataCache);
        }
        // Only the process whose name equals the package name sets up crash capture, logging,
        // modules and the ConfigServer. Other processes of the app stop after SpUtil.
        if(isMainProcess()) {
            // The flag is read here, so setIsUncatchException must be called before the first
            // initialize to have any effect.
            if (isUncatchException) {
                UncatchException uncatchException = UncatchException.getInstance();
                uncatchException.init(getContext());
            }
            SLog.init(getContext());
            initModule();
            ConfigServer configServer = new ConfigServer();
            configServer.start();
        }
    }

    /**
     * A secondary process named like package:remote fails the equality check and is treated as not
     * main.
     */
    private static boolean isMainProcess(){
        String packageName = AppUtil.getPackageName(getContext());
        String currentProcessName = AppUtil.getCurProcessName(getContext());
        return packageName.equals(currentProcessName);
    }

    /**
     * module的初始化接口
     */
    private static void initModule(){
        // Reads meta-data keys com.meltara.module.1 through .9 and invokes each named class's
        // static no-argument init method.
        int i = 1;
        while(i < 10){
            String classVal = MetaDataUtil.getApplicationMetaData(getContext(),"com.meltara.module." + i);
            // A missing key is skipped, so module numbers may leave gaps.
            if(!TextUtils.isEmpty(classVal)){
                // Any failure to load or call a module is swallowed, and the loop moves on to the
                // next key.
                try{
                    Class<?> aClass = Class.forName(classVal);
                    // getMethod finds only a public init, and invoke with a null receiver succeeds
                    // only if that init is static.
                    Method init = aClass.getMethod("init");
                    init.invoke(null);
                }catch (Exception e){
                }
            }
            i++;
        }
    }

}
