/*
 * A content provider that serves no data and only runs the SDK's start-up work. In onCreate it
 * subscribes to the init channel of LiveDataBus for good. When MeltaRa posts event 1 there, it
 * starts a background thread. That thread runs SQMP's synchronous test, hands the terminal, signal
 * and Wi-Fi results to MeltaRa's static setters, and then runs the IP test.
 */
package com.meltara.basis;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.Observer;

import com.meltara.basis.util.LiveDataBus;
import com.meltara.sqmp.SQMP;
import com.meltara.sqmp.function.ip.IpTester;
import com.meltara.sqmp.function.signal.data.SignalData;
import com.meltara.sqmp.function.terminal.data.TerminalData;
import com.meltara.sqmp.function.wifi.data.WifiData;

public class InitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {

        // observeForever has no lifecycle owner, so the observer stays registered for the life of
        // the process and fires on every value posted to this channel.
        LiveDataBus.getInstance("com.meltara.scsp.livedata.action.init").observeForever(new Observer<Object>() {
            @Override
            public void onChanged(final Object value) {
                // The cast unboxes the posted Integer, so a value that is null or not an Integer
                // throws here, before the switch runs.
                int event = (int) value;
                switch (event) {
                    case 1:
                        //状态为初始化事件触发，执行SDK初始化工作
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        // The application context is passed so that the background thread holds no
                        // reference to a shorter-lived context.
                        initDataInBackground(context.getApplicationContext());
                        break;
                }
            }
        });
        return false;
    }

    private void initDataInBackground(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result array is read by position: 0 for terminal data, 1 for signal data, 2
                // for Wi-Fi data. A bad cast or a short array is caught below, and any setters not
                // yet reached are skipped.
                Object[] terminalData = SQMP.newInstance().runTestSync(context);
                if (terminalData != null) {
                    try {
                        if (terminalData[0] != null) {
                            MeltaRa.setTerminalData((TerminalData) terminalData[0]);
                        }
                        if (terminalData[1] != null) {
                            MeltaRa.setSignalData((SignalData) terminalData[1]);
                        }
                        if (terminalData[2] != null) {
                            MeltaRa.setWifiData((WifiData) terminalData[2]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The IP test runs after the data step whatever its outcome, even when runTestSync
                // returned null or a cast failed.
                IpTester.getInstance().runIpTest();
            }
        }).start();
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
