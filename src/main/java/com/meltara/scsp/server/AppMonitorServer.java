/*
 * Runs at most one background thread per process. Every minute the thread reads the stored
 * ConfigData, and when monitoring is on and its interval has elapsed, it tries to start each
 * listed app's service and send that app's broadcast. The static status and lockObject make start
 * idempotent across all instances. The last pass time is persisted in SpUtil as
 * "appmonitorLasttime", so the interval carries over process restarts. Each app is gated by the
 * current free-memory percent against its own minimum.
 */
package com.meltara.scsp.server;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.meltara.scsp.Constant;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.data.MAConfigData;
import com.meltara.scsp.data.MAData;
import com.meltara.scsp.utils.EQPUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.SpUtil;
import com.meltara.scsp.utils.ThreadUtil;

import java.util.List;

public class AppMonitorServer {
    private static final String TAG = "AppMonitorServer";

    /**
     * Static, so the lock and the started flag are shared by every AppMonitorServer instance.
     */
    private static Object lockObject = new Object();
    private static int status = 0;//0未启动监控，1启动监控

    public void start(Context context){
        synchronized (lockObject) {
            if(status == 0){
                status = 1;
                // The thread loops forever and status is never set back to 0, so later start calls
                // do nothing for the rest of the process's life.
                new Thread(new MonitorRunnable(context)).start();
            }
        }
    }

    private static class MonitorRunnable implements Runnable{
        private Context context;
        public MonitorRunnable(Context context){
            this.context = context;
        }
        @Override
        public void run() {
            while (true){
                MAConfigData maConfigData = getConfig();
                dealConfig(maConfigData);
                // Because checks happen only on these 60 s ticks, an interval fires on the first
                // tick at or past it. For example, with a pass at t=0 and an interval of 90000 ms,
                // the next pass is at t=120 s.
                ThreadUtil.sleep(1000*60);
            }
        }

        private MAConfigData getConfig(){
            ConfigData configData = SpUtil.get(Constant.configKey);
            if(configData!=null){
                return configData.getMonitorAppConfigData();
            }
            return  null;
        }

        private void dealConfig(MAConfigData config){
            if(config!=null && config.getStatus() == 1){
                // A default of 0 means the first enabled pass after install runs immediately for
                // any realistic interval.
                long lastTime = SpUtil.getLong("appmonitorLasttime",0);
                long intervalTime = config.getInterval();//监测间隔,毫秒
                long curTime = System.currentTimeMillis();//当前时间
                SLog.d(TAG,"curTime:"+curTime+",intervalTime:"+intervalTime+",lastTime:"+lastTime+","+(curTime -lastTime));
                if(System.currentTimeMillis() >= (lastTime +intervalTime)){
                    List<MAData> appList = config.getApps();
                    if(appList!=null && appList.size()>0){
                        for(MAData maData:appList){
                            // Recomputed for each app, so services started earlier in the loop can
                            // lower the figure for later ones. For example, 70% used memory gives
                            // 30: an app with minMemRate 40 is skipped, while one with 0 always
                            // starts.
                            int curMemRate = 100 - EQPUtil.getUsedMemPercent();
                            if(maData.getMinMemRate()==0||maData.getMinMemRate()<=curMemRate){
                                SLog.d(TAG,"start:"+maData.getPackageName());
                                startService(maData);
                                // Sent whenever the memory check passes, even if startService
                                // returned early because the package or action was empty.
                                broadcast(maData.getBroadcastAction());
                            }else{
                                SLog.d(TAG,"not start:"+maData.getPackageName()+",useableMemRate:"+curMemRate+",app.getMinMemRate():"+maData.getMinMemRate());
                            }
                        }
                    }else{
                        SLog.d(TAG,"appList.size"+(appList == null ? 0 : appList.size()));
                    }
                    // Saved after the whole pass, whatever was started, so an app skipped for low
                    // memory waits a full interval before its next try.
                    SpUtil.saveLong("appmonitorLasttime",curTime);
                }
            }else if(config==null){
                SLog.d(TAG,"config is null");
            }else if(config.getStatus()!=1){
                SLog.d(TAG,"config.getStatus() != 1");
            }
        }

        /**
         * Needs a non-empty package and action, and the category is optional. Any exception, for
         * example a SecurityException from an unexported or missing service, is caught and logged
         * so the remaining apps are still processed.
         */
        private void startService(MAData maData) {
            try {
                SLog.d(TAG,"startService");
                if (maData != null && !TextUtils.isEmpty(maData.getPackageName())&&!TextUtils.isEmpty(maData.getAction())) {
                        Intent serviceintent = new Intent();
                        serviceintent.setPackage(maData.getPackageName());
                        serviceintent.setAction(maData.getAction());
                        if(!TextUtils.isEmpty(maData.getCategory())){
                            serviceintent.addCategory(maData.getCategory());
                        }
                    // From Android 8.0 (API 26), services started from the background must use
                    // startForegroundService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceintent);
                    } else {
                        context.startService(serviceintent);
                    }
                }
            } catch (Exception e) {
                SLog.e(TAG,e.getMessage());
            }
        }

        /**
         * Sends an implicit broadcast carrying only the action, with no target package; an empty
         * action sends nothing.
         */
        private void broadcast(String action) {
            try {
                if(!TextUtils.isEmpty(action)){
                    Intent intent = new Intent(action);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
