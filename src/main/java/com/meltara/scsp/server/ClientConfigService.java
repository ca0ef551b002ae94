/*
 * Binds to ConfigService when created and asks it for the config over Messenger. It sends what=1
 * with replyTo set to clientMessenger, and any reply with what=1 carries the Serializable
 * "configData", which is passed to SCSP.setConfigData. A self-reposting what=2 message re-sends
 * what=1 to the server every 5 s. onDestroy unbinds and clears the handler queue, which ends that
 * cycle.
 */
package com.meltara.scsp.server;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.meltara.scsp.SCSP;
import com.meltara.scsp.data.ConfigData;

/**
 * 仅限单个app接收回调
 */
public class ClientConfigService extends Service {
    private static final String TAG = "ClientConfigService";
    private Messenger serverMessenger;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which is
     * the main thread, so replies are handled there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Log.d(TAG,"handleMessage1");
                    SCSP.setConfigData((ConfigData) msg.getData().getSerializable("configData"));
                    break;
                case 2:
                    //重（链）接
                    if(serverMessenger!=null){
                        // Unlike the request sent on connect, this message sets no replyTo.
                        Message message = new Message();
                        message.what = 1;
                        try {
                            serverMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reposted on every run, even while serverMessenger is still null, so the 5 s
                    // cycle continues until onDestroy removes it.
                    sendEmptyMessageDelayed(2,1000*5);
                    break;
            }
        }
    };

    /**
     * Given to the server as replyTo, so server replies arrive in handler.handleMessage.
     */
    private Messenger clientMessenger = new Messenger(handler);

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored so the periodic what=2 step can reuse the same connection.
            serverMessenger = new Messenger(service);
            Message message = new Message();
            message.what = 1;//getConfigData
            message.replyTo = clientMessenger;
            try {
                serverMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this,ConfigService.class),connection,BIND_AUTO_CREATE);
        handler.sendEmptyMessageDelayed(2,1000*5);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service; it only works when started.
        return null;
    }
}
