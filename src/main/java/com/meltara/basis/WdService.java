package com.meltara.basis;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltara.basis.util.LiveDataBus;

/**
 * Started by MeltaRa.initialize below API 26: hands the init event to the same bus channel that
 * MeltaRa posts to from API 26 on, so the data collection runs in one place (InitProvider), and
 * stops itself.
 */
public class WdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The key must match the channel InitProvider observes; postValue hands the value to the
        // main thread, so observers run there.
        LiveDataBus.getInstance("com.meltara.scsp.livedata.action.init").postValue(1);
        stopSelf(startId);
        // Not sticky: a killed service is not recreated, so the init event is not posted a second
        // time.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
