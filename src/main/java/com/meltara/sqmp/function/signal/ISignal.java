package com.meltara.sqmp.function.signal;

import android.content.Context;

/**
 * 信号: reads the mobile signal and the serving cell and reports them on the main thread.
 */
public interface ISignal {

    void getSignal(Context context, OnSignalListener listener);

    /**
     * SQMP.stop calls this on every stop, whether or not the signal step has begun.
     */
    void stopGetSignal();

    void release();
}
