package com.meltara.sqmp.function.signal.data;

/**
 * SQMP's signal result, which MeltaRa holds for the speed test; its members come with sqmp,
 * which fills and reads them.
 */
public class SignalData {
}
