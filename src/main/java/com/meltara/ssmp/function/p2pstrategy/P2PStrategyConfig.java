package com.meltara.ssmp.function.p2pstrategy;

/**
 * P2P strategy settings; the request takes none yet.
 */
public class P2PStrategyConfig {
}
