package com.meltara.sqmp.function.terminal.data;

/**
 * SQMP's terminal (device) result, which MeltaRa holds for the speed test; its members come
 * with sqmp, which fills and reads them.
 */
public class TerminalData {
}
