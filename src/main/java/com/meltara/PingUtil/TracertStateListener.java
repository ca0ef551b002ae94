/*
 * Callbacks for a trace run: start, each hop, and end with a failure flag.
 */
package com.meltara.PingUtil;

public interface TracertStateListener {
    public void onStart();

    public void onTracert(TraceRouteBean entity);

    public void onEnd(boolean isFailed);
}
