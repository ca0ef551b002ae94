/*
 * Collects device hardware, display, system and network details into a TerminalData and hands it
 * to an OnTerminalListener, one request at a time. getTerminal stores the context, optional
 * StrategyData and listener in fields, posts the collection to workHandler, and delivers each
 * listener callback through mainHandler. The inherited running flag is shared by every method: it
 * blocks overlapping requests, and stopGetTerminal or release clear it so a collection already
 * under way drops its success result. MeltaRa user info must be set before getTerminal is called,
 * or it throws.
 */
package com.meltara.sqmp.function.terminal;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.HandlerWorker;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.util.HardwareUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.sqmp.function.terminal.data.TerminalData;

public class TerminalInfoProvider extends HandlerWorker implements ITerminal {

    private UserInfo userInfo;
    private Context context;
    private StrategyData strategyData;
    private OnTerminalListener listener;

    public TerminalInfoProvider() {

    }

    @Override
    public void getTerminal(Context context, OnTerminalListener listener) {
        // Delegates with no StrategyData, so operator and location fields are filled only from the
        // network lookup.
        getTerminal(context, null, listener);
    }

    @Override
    public void getTerminal(final Context context, final StrategyData strategyData, final OnTerminalListener listener) {
        // A call made while a request is in progress is ignored, and its listener never receives
        // any callback.
        if (running) {
            return;
        }

        if (MeltaRa.getUserInfo() == null)
            throw new NullPointerException("请先初始化SDK！");

        // The flag is set before the work is posted, so a second call arriving straight after this
        // one is rejected.
        running = true;
        startThread();
        this.userInfo = MeltaRa.getUserInfo();
        this.context = context;
        this.strategyData = strategyData;
        this.listener = listener;
        workHandler.post(new Runnable() {
            @Override
            public void run() {

                // If stopGetTerminal or release ran before this task started, nothing is collected
                // and no callback fires.
                if (!running) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != TerminalInfoProvider.this.listener) {
                            TerminalInfoProvider.this.listener.onGetTerminal();
                        }
                    }
                });

                final TerminalData terminalData = new TerminalData();
                terminalData.setPhoneBrand(Build.BRAND);
                terminalData.setPhoneModel(Build.MODEL);
                terminalData.setCpuModel(Build.CPU_ABI);
                // The byte count is divided by 1024 twice, so 2147483648 becomes 2048.0; a
                // negative result is reported as 0.
                float romSize = (float) HardwareUtil.getRomSize() / 1024 / 1024;
                terminalData.setRomSize(romSize > 0 ? romSize : 0);
                float ramSize = (float) HardwareUtil.getRamSize(TerminalInfoProvider.this.context) / 1024 / 1024;
                terminalData.setRamSize(ramSize > 0 ? ramSize : 0);
                DisplayMetrics dm = TerminalInfoProvider.this.context.getResources().getDisplayMetrics();
                terminalData.setPixelsWidth(dm.widthPixels);
                terminalData.setPixelsHeight(dm.heightPixels);
                terminalData.setSystemType("Android");
                terminalData.setSystemVersion(Build.VERSION.RELEASE);

                // Each location field is copied only when it is non-null, so null values leave the
                // TerminalData defaults in place.
                if (TerminalInfoProvider.this.strategyData != null) {
                    if (TerminalInfoProvider.this.strategyData.getOpt() != null)
                        terminalData.setOperator(TerminalInfoProvider.this.strategyData.getOpt());
                    if (TerminalInfoProvider.this.strategyData.getProvince() != null)
                        terminalData.setProvince(TerminalInfoProvider.this.strategyData.getProvince());
                    if (TerminalInfoProvider.this.strategyData.getCity() != null)
                        terminalData.setCity(TerminalInfoProvider.this.strategyData.getCity());
                    if (TerminalInfoProvider.this.strategyData.getArea() != null)
                        terminalData.setArea(TerminalInfoProvider.this.strategyData.getArea());
                }

                // maps NetUtil's network and operator codes to the codes reported in TerminalData
                switch (NetUtil.getNetType(TerminalInfoProvider.this.context)) {
                    case 2: {
                        terminalData.setNetType(1);
                    }
                    break;
                    case 1: {
                        terminalData.setNetType(3);
                        // A mobile operator code from 0 to 3 overwrites any operator taken from
                        // StrategyData; any other code keeps that value.
                        switch (NetUtil.Mobile.getOperator(TerminalInfoProvider.this.context)) {
                            case 3:
                                terminalData.setOperator("U");
                                break;
                            case 2:
                                terminalData.setOperator("T");
                                break;
                            case 1:
                                terminalData.setOperator("M");
                                break;
                            case 0:
                                terminalData.setOperator("O");
                                break;
                        }
                    }
                    break;
                    case 3: {
                        terminalData.setNetType(2);
                    }
                    break;
                    // Network codes outside -1 to 3 match no case and leave the net type unset.
                    case -1:
                    case 0:
                        terminalData.setNetType(0);
                        break;
                }

                // Checked again because a stop during collection must suppress the success
                // callback; clearing the flag here lets a new request start.
                if (!running)return;
                running=false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopThread();
                        if (null != TerminalInfoProvider.this.listener) {
                            TerminalInfoProvider.this.listener.onGetTerminalSuccess(terminalData);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void stopGetTerminal() {
        if (!running) return;
        running=false;
        stopThread();
        // The listener is captured now so the later check can tell whether release cleared the
        // field before the cancel callback ran.
        final OnTerminalListener cancelListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancel is delivered only if the field is still set when this runs, so a release
                // that follows the stop silences the callback.
                if (cancelListener != null && null != listener) {
                    cancelListener.onGetTerminalCancel();
                }
            }
        });
    }

    @Override
    public void release() {
        // Unlike stopGetTerminal, no cancel callback is posted, and the null listener makes any
        // pending success callback skip delivery.
        running=false;
        listener=null;
        stopThread();
    }
}
