/*
 * Starts a trail run that reports to a listener, and releases it.
 */
package com.meltara.ssop.function.trail;

import android.content.Context;

public interface ITrail {

    void startTrail(Context context, OnTrailListener l);

    void release();
}
