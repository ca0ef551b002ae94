/*
 * Callbacks for a strategy request: its start, success carrying the data, failure with a code and
 * message, or cancellation.
 */
package com.meltara.ssmp.function.p2pstrategy;

import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;

/**
 * P2P strategy callbacks, on the main thread.
 */
public interface OnP2PStrategyListener {

    void onGetP2PStrategy();

    void onGetP2PStrategySuccess(P2PStrategyData data);

    void onGetP2PStrategyFail(int code, String msg);

    void onGetP2PStrategyCancel();
}
