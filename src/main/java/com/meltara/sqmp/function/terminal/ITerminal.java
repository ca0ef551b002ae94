package com.meltara.sqmp.function.terminal;

import android.content.Context;

import com.meltara.basis.function.strategy.data.StrategyData;

/**
 * 终端: reads the device, its system and its network (with the strategy's region and operator)
 * and reports them on the main thread.
 */
public interface ITerminal {

    /**
     * Reads without a strategy, so the result's region and operator are the device's own.
     */
    void getTerminal(Context context, OnTerminalListener listener);

    /**
     * Also takes the strategy's region and operator into the result.
     */
    void getTerminal(Context context, StrategyData strategyData, OnTerminalListener listener);

    void stopGetTerminal();

    void release();
}
