/*
 * Registered for the boot-completed broadcast, but onReceive has an empty body, so receiving it
 * triggers no work.
 */
package com.meltara.scsp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到开机的广播
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
