/*
 * Starts a speed-up order; its outcome reaches OnSpeedupListener.
 */
package com.meltara.ssop.function.speedup;

import android.content.Context;

public interface ISpeedup {

    void startSpeedup(Context context, OnSpeedupListener l);

    void release();
}
