package com.meltara.basis.function.strategy;

/**
 * Options of a strategy fetch; Strategy keeps it with the request.
 */
public class StrategyConfig {
}
