package com.meltara.basis.function.operator;

import android.content.Context;

/**
 * Looks up the carrier and location of the device's current IP.
 */
public interface IOperator {

    /**
     * Results come through listener on the main thread, as OnOperatorListener describes.
     */
    void getOperator(Context context, OnOperatorListener listener);

    void getOperator(Context context, OperatorConfig config, OnOperatorListener listener);

    void stopGetOperator();

    void release();
}
