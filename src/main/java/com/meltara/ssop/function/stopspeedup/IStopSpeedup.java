/*
 * Ends a speed-up; the reply reaches OnStopSpeedupListener as SpeedupData.
 */
package com.meltara.ssop.function.stopspeedup;

import android.content.Context;

public interface IStopSpeedup {

    void startStopSpeedup(Context context, OnStopSpeedupListener l);

    void release();
}
