package com.meltara.basis.function.strategy;

import com.meltara.basis.function.strategy.data.StrategyData;

/**
 * Callbacks of one strategy fetch, on the main thread: the start, then one of success, cancel or
 * fail.
 */
public interface OnStrategyListener {

    /**
     * Comes first; a listener can start showing progress here and end it in whichever of the three
     * others follows.
     */
    void onGetStrategy();

    void onGetStrategySuccess(StrategyData data);

    void onGetStrategyCancel();

    void onGetStrategyFail(int code, String msg);
}
