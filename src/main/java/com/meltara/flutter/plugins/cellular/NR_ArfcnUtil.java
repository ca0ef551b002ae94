/*
 * Converts 5G NR channel numbers (NR-ARFCN) to frequencies in kHz using a three-segment raster
 * table, and converts frequencies back to channel numbers. It then matches a channel against a
 * static band table to find its bands, duplex mode and paired channel. getArfcnInfo checks FDD
 * downlink and TDD ranges first and falls back to SDL and SUL bands only if neither matched. It
 * caches each result by channel number. getArfcnInfoList returns one uncached result per matching
 * band, and desc turns a result into display strings.
 */
package com.meltara.flutter.plugins.cellular;

import android.util.SparseArray;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NR_ArfcnUtil {
    /**
     * Entries are never removed. A later call for the same number returns the same instance, so
     * changes a caller makes to it are seen by everyone. Numbers that match no band are cached
     * too, as results with an empty band list.
     */
    private static SparseArray<NrArfcnInfo> cache = new SparseArray<>();

    /**
     * Checked in order by arfcnToFreq and freqToArfcn. The channel ranges join without gaps and
     * cover 0 to 3279167.
     */
    static ArrayList<Step> steps;

    static {
        // 频率栅格：频率范围(MHz)、全局栅格步长(kHz)、NR-ARFCN 范围
        steps = new ArrayList<>();
        steps.add(new Step(0, 3000, 5, 0, 599999));
        // Example: channel 630000 falls in this segment and gives 3000000 + 15 × 30000 = 3450000
        // kHz, which is 3450 MHz.
        steps.add(new Step(3000, 24250, 15, 600000, 2016666));
        steps.add(new Step(24250, 100000, 60, 2016667, 3279167));
    }

    static class Step {
        public int n_min;
        public int n_max;
        public int f_min;
        public int f_max;
        public int f_global;

        /**
         * Bounds arrive in MHz and are multiplied by 1000, while f_global is already in kHz, so
         * all raster arithmetic is done in kHz.
         */
        public Step(int f_min, int f_max, int f_global, int n_min, int n_max) {
            this.f_min = f_min * 1000;
            this.f_max = f_max * 1000;
            this.f_global = f_global;
            this.n_min = n_min;
            this.n_max = n_max;
        }
    }

    /**
     * Bounds are given in MHz and stored in kHz, and the range is half-open: Range(3300, 3800)
     * holds 3300000 up to 3799999 kHz.
     */
    static class Range {
        int min;
        int max;

        public Range(int min, int max) {
            this.min = min * 1000;
            this.max = max * 1000;
        }

        public boolean contains(int v) {
            return v >= min && v < max;
        }
    }

    /**
     * FDD rows set both ranges, TDD and SUL rows set only upRange, and SDL rows set only down.
     * Lookups test mode before reading a range, so they never touch the null one.
     */
    public static class Band {
        public int band;
        String mode;
        Range down;
        Range upRange;
        String name;

        public Band(int band, String mode, Range up, Range down, String name) {
            this.band = band;
            this.mode = mode;
            this.upRange = up;
            this.down = down;
            this.name = name;
        }
    }

    /**
     * A null frequency or channel pair means that direction is unknown. TDD results keep their
     * single channel in the up fields.
     */
    public static class NrArfcnInfo {
        public ArrayList<Band> bands = new ArrayList<>();
        Integer n_up;
        Integer f_up;
        Integer n_down;
        Integer f_down;

        public boolean isTDD;

        /**
         * Returns label and value strings in alternating order. shorten drops the band entry and
         * the MHz unit. Example: channel 630000 gives NR-ARFCN, 630000, NR-FREQ, 3450 MHz,
         * NR-BAND, 77/78 TDD.
         */
        public ArrayList<String> desc(boolean shorten) {
            ArrayList<String> l = new ArrayList<>();
            if (bands.size() == 0)
                return l;
            // Prints up to three decimals with no grouping, so 1950000 kHz shows as 1950 and
            // channel numbers have no separators.
            DecimalFormat f = new DecimalFormat("#.###");
            if (f_up != null && f_down == null) {
                l.add("NR-ARFCN" + (isTDD ? "" : " ↑"));
                l.add("" + f.format(n_up));
                l.add("NR-FREQ" + (isTDD ? "" : " ↑"));
                l.add(f.format(f_up / 1000.0f) + (shorten ? "" : " MHz"));
            } else if (f_down != null && f_up == null) {
                l.add("NR-ARFCN" + " ↓");
                l.add("" + f.format(n_down));
                l.add("NR-FREQ" + " ↓");
                l.add(f.format(f_down / 1000.0f) + (shorten ? "" : " MHz"));
            } else {
                l.add("NR-ARFCN" + " ↓↑");
                l.add(f.format(n_down)
                        + "/" + f.format(n_up));
                l.add("NR-FREQ" + " ↓↑");
                l.add("" + f.format(1.0f * f_down / 1000) + "/" + f.format(f_up / 1000.0f)
                        + (shorten ? "" : " MHz"));
            }
            if (!shorten) {
                l.add("NR-BAND");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bands.size(); i++) {
                    Band b = bands.get(i);
                    if (i > 0)
                        sb.append("/");
                    sb.append(b.band);
                }
                // The duplex mode comes from the first band only.
                l.add(sb.toString() + " " + bands.get(0).mode);
            }
            return l;
        }
    }

    /**
     * A number outside every raster segment maps to -1 kHz, which no band contains, so it yields
     * an empty result.
     */
    public static NrArfcnInfo getArfcnInfo(int n) {
        if (cache.get(n) != null) {
            return cache.get(n);
        }
        int freq = arfcnToFreq(n);

        NrArfcnInfo info = new NrArfcnInfo();

        //  a.	频段是否为配对频段
        //  是: a.	FDD_h 主链的N为下行， FDD_v频段的N为上行
        //  否: a.	 TDD频段
        for (Band nrband : bands) {
            // The channel is read as downlink, and the uplink keeps the same offset from its band
            // edge. Example: 2140 MHz is 30000 kHz above band 1's 2110000, so the uplink is
            // 1950000 kHz, channel 390000. Bands 65 and 66 also match and overwrite these values,
            // so the last match in table order wins.
            if ("FDD".equals(nrband.mode) && nrband.down.contains(freq)) {
                info.bands.add(nrband);
                info.isTDD = false;
                info.f_down = freq;
                info.n_down = n;
                info.f_up = info.f_down - nrband.down.min + nrband.upRange.min;
                info.n_up = freqToArfcn(info.f_up);
            }
            // isTDD takes the value set by the last matching band in table order. For example,
            // 2650 MHz matches FDD band 7 and then TDD band 41, so it ends as true.
            if ("TDD".equals(nrband.mode) && nrband.upRange.contains(freq)) {
                info.bands.add(nrband);
                info.isTDD = true;
                info.f_up = freq;
                info.n_up = n;
            }
        }
        //  b.	频段可能为辅链频段
        //  SUL: a.	FDD_v辅链频段， 频率为上行频率
        //  SDL: a.	FDD_h辅链频段， 频率为下行频率
        if (info.bands.size() == 0)
            for (Band nrband : bands) {
                // Reached only when no FDD or TDD band matched. For example, 1480 MHz matches FDD
                // band 74 and TDD band 50, so SDL band 75 is not reported.
                if ("SDL".equals(nrband.mode) && nrband.down.contains(freq)) {
                    info.bands.add(nrband);
                    info.isTDD = false;
                    info.f_down = freq;
                    info.n_down = n;
                }
                if ("SUL".equals(nrband.mode) && nrband.upRange.contains(freq)) {
                    info.bands.add(nrband);
                    info.isTDD = false;
                    info.f_up = freq;
                    info.n_up = n;
                }
            }
        cache.append(n, info);
        return info;
    }

    /**
     * Also matches FDD bands on their uplink range and always checks SDL and SUL bands. Example:
     * 1750 MHz (channel 350000) gives four results: band 3 with derived downlink 1845000 kHz, band
     * 66 with 2150000 kHz, then SUL bands 80 and 86.
     */
    public static ArrayList<NrArfcnInfo> getArfcnInfoList(int n) {
        int freq = arfcnToFreq(n);

        ArrayList<NrArfcnInfo> infos = new ArrayList<NrArfcnInfo>();

        //  a.	 频段是否为配对频段
        //  是: a.	FDD_h 主链的N为下行， FDD_v频段的N为上行
        //  否: a.	 TDD频段
        for (Band nrband : bands) {
            if ("FDD".equals(nrband.mode)) {
                if (nrband.down.contains(freq)) {
                    NrArfcnInfo info = new NrArfcnInfo();
                    info.bands.add(nrband);
                    info.isTDD = false;
                    info.f_down = freq;
                    info.n_down = n;
                    info.f_up = info.f_down - nrband.down.min + nrband.upRange.min;
                    info.n_up = freqToArfcn(info.f_up);
                    infos.add(info);
                } else if (nrband.upRange.contains(freq)) {
                    NrArfcnInfo info = new NrArfcnInfo();
                    info.bands.add(nrband);
                    info.isTDD = false;
                    info.f_up = freq;
                    info.n_up = n;
                    info.f_down = info.f_up - nrband.upRange.min + nrband.down.min;
                    info.n_down = freqToArfcn(info.f_down);
                    infos.add(info);
                }
            }
            if ("TDD".equals(nrband.mode) && nrband.upRange.contains(freq)) {
                NrArfcnInfo info = new NrArfcnInfo();
                info.bands.add(nrband);
                info.isTDD = true;
                info.f_up = freq;
                info.n_up = n;
                infos.add(info);
            }
            //  b.	频段可能为辅链频段
            //  SUL: a.	FDD_v辅链频段， 频率为上行频率
            //  SDL: a.	FDD_h辅链频段， 频率为下行频率
            if ("SDL".equals(nrband.mode) && nrband.down.contains(freq)) {
                NrArfcnInfo info = new NrArfcnInfo();
                info.bands.add(nrband);
                info.isTDD = false;
                info.f_down = freq;
                info.n_down = n;
                infos.add(info);
            }
            if ("SUL".equals(nrband.mode) && nrband.upRange.contains(freq)) {
                NrArfcnInfo info = new NrArfcnInfo();
                info.bands.add(nrband);
                info.isTDD = false;
                info.f_up = freq;
                info.n_up = n;
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Channel ranges are inclusive. Numbers that are negative or above 3279167 give -1. Example:
     * 428000 is in the first segment, giving 5 × 428000 = 2140000 kHz.
     */
    public static int arfcnToFreq(int narfcn) {
        for (Step st : steps) {
            if (narfcn >= st.n_min && narfcn <= st.n_max) {
                return st.f_min + st.f_global * (narfcn - st.n_min);
            }
        }
        return -1;
    }

    /**
     * Frequency ranges here are half-open, and integer division rounds down to the raster point at
     * or below f. So 3450010 kHz still gives 630000, and anything outside 0 to 100000 MHz gives
     * -1.
     */
    public static int freqToArfcn(int f) {
        for (Step st : steps) {
            if (f >= st.f_min && f < st.f_max)
                return st.n_min + (f - st.f_min) / st.f_global;
        }
        return -1;
    }

    /**
     * Returns ss unchanged, whatever nhex is.
     */
    public static String neaCellFormat(String ss, boolean nhex) {
        return ss;
    }

    /**
     * Result order in both lookups follows this list, and so do the last-match values in
     * getArfcnInfo.
     */
    static ArrayList<Band> bands;

    static {
        bands = new ArrayList<>();
        // NR 频段：频段号、模式、上行范围、下行范围（MHz）、名称
        bands.add(new Band(1, "FDD", new Range(1920, 1980), new Range(2110, 2170), "IMT"));
        bands.add(new Band(2, "FDD", new Range(1850, 1910), new Range(1930, 1990), "PCS"));
        bands.add(new Band(3, "FDD", new Range(1710, 1785), new Range(1805, 1880), "DCS"));
        bands.add(new Band(5, "FDD", new Range(824, 849), new Range(869, 894), "CLR"));
        bands.add(new Band(7, "FDD", new Range(2500, 2570), new Range(2620, 2690), "IMT\u2011E"));
        bands.add(new Band(8, "FDD", new Range(880, 915), new Range(925, 960), "Extended\u00a0GSM"));
        bands.add(new Band(12, "FDD", new Range(699, 716), new Range(729, 746), "Lower SMH"));
        bands.add(new Band(14, "FDD", new Range(788, 798), new Range(758, 768), "Upper SMH"));
        bands.add(new Band(18, "FDD", new Range(815, 830), new Range(860, 875), "Lower 800 (Japan)"));
        bands.add(new Band(20, "FDD", new Range(832, 862), new Range(791, 821), "Digital Dividend (EU)"));
        bands.add(new Band(25, "FDD", new Range(1850, 1915), new Range(1930, 1995), "Extended\u00a0PCS"));
        bands.add(new Band(28, "FDD", new Range(703, 748), new Range(758, 803), "APT"));
        bands.add(new Band(29, "SDL", null, new Range(717, 728), "Lower SMH"));
        bands.add(new Band(30, "FDD", new Range(2305, 2315), new Range(2350, 2360), "WCS"));
        bands.add(new Band(34, "TDD", new Range(2010, 2025), null, "IMT"));
        bands.add(new Band(38, "TDD", new Range(2570, 2620), null, "IMT\u2011E"));
        bands.add(new Band(39, "TDD", new Range(1880, 1920), null, "DCS\u2013IMT Gap"));
        bands.add(new Band(40, "TDD", new Range(2300, 2400), null, "S-Band"));
        bands.add(new Band(41, "TDD", new Range(2496, 2690), null, "BRS"));
        bands.add(new Band(48, "TDD", new Range(3550, 3700), null, "CBRS\u00a0(US)"));
        bands.add(new Band(50, "TDD", new Range(1432, 1517), null, "L\u2011Band"));
        bands.add(new Band(51, "TDD", new Range(1427, 1432), null, "L\u2011Band\u00a0Extension"));
        bands.add(new Band(65, "FDD", new Range(1920, 2010), new Range(2110, 2200), "Extended IMT"));
        bands.add(new Band(66, "FDD", new Range(1710, 1780), new Range(2110, 2200), "Extended\u00a0AWS"));
        bands.add(new Band(70, "FDD", new Range(1695, 1710), new Range(1995, 2020), "AWS\u20114"));
        bands.add(new Band(71, "FDD", new Range(663, 698), new Range(617, 652), "Digital Dividend (US)"));
        bands.add(new Band(74, "FDD", new Range(1427, 1470), new Range(1475, 1518), "Lower\u00a0L\u2011Band\u00a0(Japan)"));
        bands.add(new Band(75, "SDL", null, new Range(1432, 1517), "L\u2011Band"));
        bands.add(new Band(76, "SDL", null, new Range(1427, 1432), "Extended\u00a0L\u2011Band"));
        bands.add(new Band(77, "TDD", new Range(3300, 4200), null, "C-Band"));
        bands.add(new Band(78, "TDD", new Range(3300, 3800), null, "C-Band"));
        bands.add(new Band(79, "TDD", new Range(4400, 5000), null, "C-Band"));
        bands.add(new Band(80, "SUL", new Range(1710, 1785), null, "DCS"));
        bands.add(new Band(81, "SUL", new Range(880, 915), null, "Extended\u00a0GSM"));
        bands.add(new Band(82, "SUL", new Range(832, 862), null, "Digital Dividend (EU)"));
        bands.add(new Band(83, "SUL", new Range(703, 748), null, "APT"));
        bands.add(new Band(84, "SUL", new Range(1920, 1980), null, "IMT"));
        bands.add(new Band(86, "SUL", new Range(1710, 1780), null, "Extended\u00a0AWS"));
        bands.add(new Band(89, "SUL", new Range(824, 849), null, "CLR"));
        bands.add(new Band(90, "TDD", new Range(2496, 2690), null, "BRS"));
        bands.add(new Band(257, "TDD", new Range(26500, 29500), null, "LMDS"));
        bands.add(new Band(258, "TDD", new Range(24250, 27500), null, "K-band"));
        bands.add(new Band(260, "TDD", new Range(37000, 40000), null, "Ka-band"));
        bands.add(new Band(261, "TDD", new Range(27500, 28350), null, "Ka-band"));
    }
}
