package com.meltara.ssmp.function.p2pstrategy;

import android.content.Context;

import com.meltara.basis.function.strategy.data.StrategyData;

/**
 * P2P测速策略: fetches the P2P test's server and timing for this device's network and region.
 */
public interface IP2PStrategy {

    void getP2PStrategy(Context context, OnP2PStrategyListener listener);

    /**
     * The strategy adds this device's region and operator to the request.
     */
    void getP2PStrategy(Context context, StrategyData strategyData, OnP2PStrategyListener listener);

    void getP2PStrategy(Context context, P2PStrategyConfig config, OnP2PStrategyListener listener);

    /**
     * The config holds no settings yet.
     */
    void getP2PStrategy(Context context, StrategyData strategyData, P2PStrategyConfig config, OnP2PStrategyListener listener);

    void stopGetP2PStrategy();

    void release();
}
