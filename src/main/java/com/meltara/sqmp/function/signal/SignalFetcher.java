/*
 * Takes one reading of mobile cell identity and signal strength and delivers it once through an
 * OnSignalListener on the main handler. getSignal posts the work to the worker handler, which
 * announces the start and registers a SignalMonitor from the main thread. The worker then waits up
 * to 10 seconds for the first strength callback's snapshot, unregisters and calls buildSignal.
 * buildSignal reads values through NetUtil, fills -999 gaps from the snapshot and posts the
 * success callback. The inherited running flag and the fetchId counter decide whether a step still
 * belongs to the current request; stopGetSignal and release end a request from outside.
 */
package com.meltara.sqmp.function.signal;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.util.NetUtil;
import com.meltara.sqmp.function.signal.data.SignalData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignalFetcher extends HandlerWorker implements ISignal {
    private Context context;
    private OnSignalListener listener;
    private TelephonyManager telephonyManager;
    private SignalMonitor monitor;
    /**
     * Written by the monitor callback on the main thread and read by the worker after the latch
     * wait, and the countDown/await pair orders that write before the read.
     */
    private SignalMonitor.CellSnapshot snapshot;
    /**
     * Lets buildSignal proceed only after the wait has finished and the monitor is unregistered.
     */
    private boolean snapshotReady = false;
    /**
     * Bumped by each getSignal; posted steps compare it with the id they captured, so work from an
     * earlier request stops once a newer one has started.
     */
    private volatile int fetchId = 0;

    @Override
    public void getSignal(Context context, OnSignalListener listener) {
        // A second call while a fetch is running throws instead of queueing.
        if (running)
            throw new RuntimeException("Signal already running");
        if (MeltaRa.getUserInfo() == null)
            throw new NullPointerException("请先初始化SDK！");
        running = true;
        final int id = ++fetchId;
        startThread();
        this.context = context;
        this.listener = listener;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopGetSignal may run before this task starts, and the whole fetch is then
                // skipped without any callback.
                if (!running)return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SignalFetcher.this.listener != null)
                            SignalFetcher.this.listener.onGetSignal();
                    }
                });
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Cleared on every run so a snapshot from an earlier request is never merged into
                // this one.
                snapshot = null;
                snapshotReady = false;
                telephonyManager = (TelephonyManager) SignalFetcher.this.context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // The monitor delivers its callbacks on the looper of the thread that creates it,
                // and this thread waits below: it is created and registered on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Also skips registration when a newer getSignal has started, so an old
                        // run never replaces the current run's monitor.
                        if (!running || id != fetchId)return;
                        monitor = new SignalMonitor(SignalFetcher.this.context);

                        monitor.setStrengthListener(new SignalMonitor.SignalStrengthListener() {
                            @Override
                            public void onSignalStrength(SignalStrength signalStrength) {
                                // Copied to a local because stopListening may null the field from
                                // the worker thread while this callback runs.
                                SignalMonitor current = monitor;
                                if (!running || current == null)return;
                                snapshot = current.buildSnapshot();
                                // Later callbacks before unregistering may replace snapshot again;
                                // counting down a latch already at zero has no effect.
                                countDownLatch.countDown();
                            }
                        });
                        // Registration failures are swallowed, so no callback arrives, the wait
                        // runs its full 10 seconds and buildSignal falls back to NetUtil values
                        // alone.
                        try {
                            int listenState = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;
                            telephonyManager.listen(monitor, listenState);
                        } catch (Exception e) {
                        }
                    }
                });
                try {
                    countDownLatch.await(10000, TimeUnit.MILLISECONDS);//监听，等待10秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A newer request now owns the shared fields, so this stale run must neither
                // unregister nor report.
                if (id != fetchId) return;
                // stopListening nulls telephonyManager before snapshotReady is set, so
                // buildSignal's guard passes on this path.
                stopListening();
                snapshotReady = true;

                buildSignal();
            }
        });

    }

    /**
     * 构建关键方法，将唯一的输出方法放到这里来，防止出现多次输出
     */
    private void buildSignal() {
        if(!running)return;
        // Blocks a call made while a monitor is still registered and the wait has not ended.
        if (telephonyManager != null && !snapshotReady) return;

        //基础值获取
        final int mnc = NetUtil.Mobile.getMNC(context);
        int cid = NetUtil.Mobile.getGsmCID(context);
        int lac = NetUtil.Mobile.getGsmLAC(context);
        int tac = NetUtil.Mobile.getLteTAC(context);
        int psc = NetUtil.Mobile.getGsmPSC(context);
        int pci = NetUtil.Mobile.getLtePCI(context);
        int nodebid = NetUtil.Mobile.getNodeBID(context);


        int lteCql = NetUtil.Mobile.getLteCQI(context);
        final int lteDbm = NetUtil.Mobile.getDbm(context);
        int lteCdmaSnr = NetUtil.Mobile.getCdmaSNR(context);
        int generation = NetUtil.Mobile.getGeneration(context);

        int ltessnr = NetUtil.Mobile.getLteRSSNR(context);
        int ltersrq = NetUtil.Mobile.getLteRSRQ(context);
        int lteRsrp = NetUtil.Mobile.getLetRSRP(context);

        int lteRsrpLv = NetUtil.Mobile.getLteRSSI(context);

        int rscp = 0;

        // With no snapshot, as after a 10 second timeout, every value stays as NetUtil returned it
        // and rscp stays 0.
        if (snapshot != null) {

            // rscp always comes from the snapshot's third-generation signal value.
            rscp = snapshot.gen3Signal;
            //补充基站数据
            if (cid == -999)
                cid = snapshot.cid;
            // Each of these takes the snapshot value only when NetUtil returned -999; for example
            // NetUtil cid -999 with snapshot cid 112 reports 112.
            if (lac == -999)
                lac = snapshot.lac;
            if (tac == -999)
                tac = snapshot.tac;
            if (psc == -999)
                psc = snapshot.psc;
            if (pci == -999)
                pci = snapshot.pci;
            if (nodebid == -999)
                nodebid = snapshot.enbId;

            //补充信号强度

            if (lteCql == -999)
                lteCql = snapshot.lteCqi;
            if (lteCdmaSnr == -999)
                lteCdmaSnr = snapshot.evdoSnr;
            if (ltessnr == -999)
                ltessnr = snapshot.lteRssnr;

            // Unlike the fields above, the snapshot value wins whenever it is negative, except
            // the unknown marker -999, which leaves the NetUtil value in place.
            if (snapshot.lteRsrq < 0 && snapshot.lteRsrq != -999)
                ltersrq = snapshot.lteRsrq;
            // Example: NetUtil rsrp -100 with snapshot -105 reports -105, while a snapshot value
            // of -999 or 0 keeps -100.
            if (snapshot.lteRsrp < 0 && snapshot.lteRsrp != -999)
                lteRsrp = snapshot.lteRsrp;


        }

        final SignalData signalData = new SignalData();
        signalData.setMnc(mnc);


        signalData.setCid(cid);
        signalData.setLac(lac);
        signalData.setTac(tac);
        signalData.setPsc(psc);
        signalData.setPci(pci);

        signalData.setNodeBid(nodebid);

        signalData.setCqi(lteCql);

        signalData.setDbm(lteDbm);
        signalData.setSnr(lteCdmaSnr);

        signalData.setRssnr(ltessnr);
        signalData.setRsrq(ltersrq);
        signalData.setRsrp(lteRsrp);
        signalData.setRscp(rscp);

        signalData.setGeneration(generation);
        signalData.setRssi(lteRsrpLv);

        signalData.setG5(NetUtil.Mobile.get5GInfo(context));


        // Rechecked after the NetUtil reads: if stopGetSignal or release ran in the meantime, no
        // success is reported for the cancelled request.
        if(!running)return;
        running = false;
        stopListening();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // stopThread runs on the main handler, and the success callback reads the listener
                // field at run time, so a release() before this runs drops the result.
                stopThread();
                if (listener != null)
                    listener.onGetSignalSuccess(signalData);
            }
        });

    }

    @Override
    public void stopGetSignal() {
        if (!running)return;
        running = false;
        stopListening();
        final OnSignalListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checks the live field as well, so a release() between stop and this post
                // suppresses the cancel callback.
                if (cancelListener != null && listener != null)
                    cancelListener.onGetSignalCancel();

            }
        });
    }


    @Override
    public void release() {
        // Unlike stopGetSignal, this ends without a callback: listener is cleared, so callbacks
        // already posted that read the field find it null.
        running = false;
        listener = null;
        stopListening();
        stopThread();
    }

    /**
     * Unregisters the monitor with LISTEN_NONE and clears both fields; a repeated call does
     * nothing once both are null.
     */
    private void stopListening() {
        if (telephonyManager != null) {
            if (monitor != null) {
                telephonyManager.listen(monitor, PhoneStateListener.LISTEN_NONE);
            }
            telephonyManager = null;
        }

        if (monitor != null) {
            monitor = null;
        }
    }

}
