package com.meltara.basis.function.strategy;

import android.content.Context;

/**
 * Loads the probe strategy (location, probe id, report settings) for this device.
 */
public interface IStrategy {

    /**
     * Results come through listener on the main thread, as OnStrategyListener describes.
     */
    void getStrategy(Context context, OnStrategyListener listener);

    void getStrategy(Context context, StrategyConfig config, OnStrategyListener listener);

    void stopGetStrategy();

    void release();
}
