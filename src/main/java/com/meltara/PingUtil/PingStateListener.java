/*
 * Callbacks for one ping run: start, the growing log, and end.
 */
package com.meltara.PingUtil;

public interface PingStateListener {
    public void onStart();

    public void onPing(String log);

    public void onEnd(String log, boolean isRunning);
}
