package com.meltara.scsp.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.meltara.scsp.Constant;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.SpUtil;

/**
 * Hands the saved config to ClientConfigService over a Messenger: a message what=1 (its replyTo
 * becomes the one client that is answered) gets what=1 with the ConfigData under "configData";
 * while no config is saved yet it gets no answer (the client asks again every 5 s).
 */
public class ConfigService extends Service {
    private static final String TAG = "ConfigService";
    /**
     * Only the latest replyTo is kept, so an earlier client stops getting answers.
     */
    private Messenger client;

    /**
     * Handler() takes the Looper of the thread that creates the service, the main thread, so
     * messages are handled one at a time there.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                return;
            }
            // A message without replyTo is still answered, to the last known client.
            if (msg.replyTo != null) {
                client = msg.replyTo;
            }
            ConfigData configData = SpUtil.get(Constant.configKey);
            if (client == null || configData == null) {
                return;
            }
            Message reply = Message.obtain(null, 1);
            reply.getData().putSerializable("configData", configData);
            try {
                client.send(reply);
            } catch (RemoteException e) {
                SLog.e(TAG, "reply: " + e);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // SpUtil must be ready before the first message reads the config, and onCreate runs before
        // onBind.
        SpUtil.init(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
