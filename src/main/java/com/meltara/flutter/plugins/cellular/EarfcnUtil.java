/*
 * Turns an LTE EARFCN channel number into its band, its channel pair and the carrier frequencies,
 * and formats them as label and value strings. getEarfcnInfo scans the static band table, builds
 * an EarfcnInfo from the matching downlink or uplink Range, and caches the result by channel
 * number. desc then turns the stored numbers into display pairs. The table is filled once in the
 * static initializer.
 */
package com.meltara.flutter.plugins.cellular;

import android.util.SparseArray;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EarfcnUtil {
    /**
     * Keyed by the requested channel number. A miss stores null, and the lookup treats null as
     * absent, so unknown channels are scanned again on every call.
     */
    private static SparseArray<EarfcnInfo> earfcnCache = new SparseArray<>();
    /**
     * Scanned in insertion order, so if two ranges ever held the same channel, the band added
     * later would win.
     */
    private static ArrayList<Band> bands = new ArrayList<>();

    /**
     * A contiguous channel block. min and max are inclusive channel numbers, and freqMin is the
     * MHz value at channel min; each further channel adds 0.1 MHz.
     */
    static class Range {
        int max;
        int min;

        float freqMin;

        public Range(double freqMin, int min, int max) {
            this.freqMin = (float) freqMin;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Returns its input unchanged in both modes, so the arrow suffixes built in desc appear
     * exactly as written.
     */
    public static String neaCellFormat(String text, boolean isSimpleMode) {
        return text;
    }

    /**
     * One table row. name and width are display text with padding trimmed, and uplink may be null.
     * duplexSpacing is set only by the six-argument constructor and stays null otherwise.
     */
    public static class Band {
        public String name;
        public Range down;
        public int band;
        public Range uplink;
        public String width;
        public Float duplexSpacing;

        public Band(int band, String name, Range down, Range up, String width, double duplexSpacing) {
            this.band = band;
            this.name = name.trim();
            this.down = down;
            this.uplink = up;
            this.width = width.trim();
            this.duplexSpacing = (float) duplexSpacing;
        }

        public Band(int band, String name, Range down, Range up, String width) {
            this.band = band;
            this.name = name.trim();
            this.down = down;
            this.uplink = up;
            this.width = width.trim();
        }
    }

    public static class EarfcnInfo {
        public Band band;
        /**
         * Holds, in order, the downlink channel, downlink MHz, uplink channel and uplink MHz. The
         * entries for a missing side stay null.
         */
        public Float[] data = new Float[4];
        public boolean isTDD;

        /**
         * range is whichever side matched, and temp is the offset into it. Both sides use that
         * offset, so either channel of a pair gives the same result. For example, 1300 in band 3's
         * downlink gives temp 100, channels 1300 and 19300, and 1815 and 1720 MHz; 19300 on the
         * uplink gives the same.
         */
        EarfcnInfo(Band band, Range range, int value) {
            this.band = band;
            // Channels from 36000 to 65534 count as TDD. For example, 38000 in band 38 gives temp
            // 250, data[0] 38000 and data[1] 2570 + 25 = 2595 MHz.
            this.isTDD = value >= 36000 && value < 65535;
            int temp = value - range.min;

            if (band.down != null) {
                this.data[0] = (float) (band.down.min + temp);
                this.data[1] = band.down.freqMin + ((float) temp * 0.1f);
            }
            if (band.uplink != null) {
                this.data[2] = (float) (band.uplink.min + temp);
                this.data[3] = band.uplink.freqMin + ((float) temp * 0.1f);
            }
        }

        /**
         * Returns alternating labels and values. Channel 1300 in full mode gives "EARFCN ↓↑",
         * "1300/19300", "FREQ ↓↑", "1815/1720 MHz", "BAND", "3 FDD". Simple mode drops the " MHz"
         * unit and the BAND pair.
         */
        public ArrayList<String> desc(boolean isSimpleMode) {
            String unitMHz = " MHz";
            ArrayList<String> desc = new ArrayList<>();
            // Prints at most three decimals and no trailing zeros, so 1815.0 becomes "1815" and
            // 2112.5 stays "2112.5".
            DecimalFormat df = new DecimalFormat("#.###");
            // TDD is tested before the uplink check, so TDD bands, which have no uplink Range, get
            // labels without arrows.
            if (isTDD) {
                desc.add("EARFCN");
                desc.add(df.format(this.data[0]));
                desc.add("FREQ");
                if (isSimpleMode) {
                    unitMHz = "";
                }
                desc.add(df.format(this.data[1]) + unitMHz);
            } else if (this.data[2] == null) {
                desc.add("EARFCN" + neaCellFormat(" ↓", isSimpleMode));
                desc.add(df.format(this.data[0]));
                desc.add("FREQ" + neaCellFormat(" ↓", isSimpleMode));
                if (isSimpleMode) {
                    unitMHz = "";
                }
                desc.add(df.format(this.data[1]) + unitMHz);
            } else {
                desc.add("EARFCN" + neaCellFormat(" ↓↑", isSimpleMode));
                desc.add(df.format(this.data[0]) + "/" + df.format(this.data[2]));
                desc.add("FREQ" + neaCellFormat(" ↓↑", isSimpleMode));
                String str6 = df.format(this.data[1]) + "/" + df.format(this.data[3]);
                if (isSimpleMode) {
                    unitMHz = "";
                }
                desc.add(str6 + unitMHz);
            }
            if (!isSimpleMode) {
                desc.add("BAND");
                desc.add(band.band + (this.isTDD ? " TDD" : " FDD"));
            }
            return desc;
        }
    }

    /**
     * Every band is checked on both sides without stopping at a match, so the last match in list
     * order is returned. Null means no band covers the channel.
     */
    public static EarfcnInfo getEarfcnInfo(int earfcn) {
        if (earfcnCache.get(earfcn) != null) {
            return earfcnCache.get(earfcn);
        }
        Iterator<Band> iterator = bands.iterator();
        EarfcnInfo earfcnInfo = null;
        while (iterator.hasNext()) {
            Band next = iterator.next();
            if (next.down != null && next.down.max >= earfcn && next.down.min <= earfcn) {
                earfcnInfo = new EarfcnInfo(next, next.down, earfcn);
            }
            if (!(next.uplink == null || next.uplink.max < earfcn || next.uplink.min > earfcn)) {
                earfcnInfo = new EarfcnInfo(next, next.uplink, earfcn);
            }
        }
        earfcnCache.append(earfcn, earfcnInfo);
        return earfcnInfo;
    }

    static {
        // Each Range is start MHz, first channel, last channel, with downlink before uplink. Rows
        // go FDD bands first, then 252 and 255, then TDD bands 33 to 48.
        bands.add(new Band(1, "       2100      ", new Range(2110.0f, 0, 599), new Range(1920.0f, 18000, 18599), "   60  ", 190.0f));
        bands.add(new Band(2, "     1900 PCS    ", new Range(1930.0f, 600, 1199), new Range(1850.0f, 18600, 19199), "   60  ", 80.0f));
        bands.add(new Band(3, "      1800+      ", new Range(1805.0f, 1200, 1949), new Range(1710.0f, 19200, 19949), "   75  ", 95.0f));
        bands.add(new Band(4, "      AWS-1      ", new Range(2110.0f, 1950, 2399), new Range(1710.0f, 19950, 20399), "   45  ", 400.0f));
        bands.add(new Band(5, "       850       ", new Range(869.0f, 2400, 2649), new Range(824.0f, 20400, 20649), "   25  ", 45.0f));
        bands.add(new Band(6, "    UMTS only    ", new Range(875.0f, 2650, 2749), new Range(830.0f, 20650, 20749), "   10  ", 45.0f));
        bands.add(new Band(7, "       2600      ", new Range(2620.0f, 2750, 3449), new Range(2500.0f, 20750, 21449), "   70  ", 20.0f));
        bands.add(new Band(8, "     900 GSM     ", new Range(925.0f, 3450, 3799), new Range(880.0f, 21450, 21799), "   35  ", 45.0f));
        bands.add(new Band(9, "       1800      ", new Range(1844.9f, 3800, 4149), new Range(1749.9f, 21800, 22149), "   35  ", 95.0f));
        bands.add(new Band(10, "      AWS-1+     ", new Range(2110.0f, 4150, 4749), new Range(1710.0f, 22150, 22749), "   60  ", 400.0f));
        bands.add(new Band(11, "    1500 Lower   ", new Range(1475.9f, 4750, 4949), new Range(1427.9f, 22750, 22949), "   20  ", 48.0f));
        bands.add(new Band(12, "      700 a      ", new Range(729.0f, 5010, 5179), new Range(699.0f, 23010, 23179), "   17  ", 30.0f));
        bands.add(new Band(13, "      700 c      ", new Range(746.0f, 5180, 5279), new Range(777.0f, 23180, 23279), "   10  ", 31.0f));
        bands.add(new Band(14, "      700 PS     ", new Range(758.0f, 5280, 5379), new Range(788.0f, 23280, 23379), "   10  ", 30.0f));
        bands.add(new Band(17, "      700 b      ", new Range(734.0f, 5730, 5849), new Range(704.0f, 23730, 23849), "   12  ", 30.0f));
        bands.add(new Band(18, "    800 Lower    ", new Range(860.0f, 5850, 5999), new Range(815.0f, 23850, 23999), "   15  ", 45.0f));
        bands.add(new Band(19, "    800 Upper    ", new Range(875.0f, 6000, 6149), new Range(830.0f, 24000, 24149), "   15  ", 45.0f));
        bands.add(new Band(20, "      800 DD     ", new Range(791.0f, 6150, 6449), new Range(832.0f, 24150, 24449), "   30  ", 41.0f));
        bands.add(new Band(21, "    1500 Upper   ", new Range(1495.9f, 6450, 6599), new Range(1447.9f, 24450, 24599), "   15  ", 48.0f));
        bands.add(new Band(22, "       3500      ", new Range(3510.0f, 6600, 7399), new Range(3410.0f, 24600, 25399), "   80  ", 100.0f));
        bands.add(new Band(23, "   2000 S-band   ", new Range(2180.0f, 7500, 7699), new Range(2000.0f, 25500, 25699), "   20  ", 80.0f));
        bands.add(new Band(24, "   1600 L-band   ", new Range(1525.0f, 7700, 8039), new Range(1626.5f, 25700, 26039), "   34  ", 0.5f));
        bands.add(new Band(25, "      1900+      ", new Range(1930.0f, 8040, 8689), new Range(1850.0f, 26040, 26689), "   65  ", 80.0f));
        bands.add(new Band(26, "       850+      ", new Range(859.0f, 8690, 9039), new Range(814.0f, 26690, 27039), "   35  ", 45.0f));
        bands.add(new Band(27, "     800 SMR     ", new Range(852.0f, 9040, 9209), new Range(807.0f, 27040, 27209), "   17  ", 45.0f));
        bands.add(new Band(28, "     700 APT     ", new Range(758.0f, 9210, 9659), new Range(703.0f, 27210, 27659), "   45  ", 55.0f));
        // Rows built with the five-argument constructor have no uplink Range and leave
        // duplexSpacing null.
        bands.add(new Band(29, "      700 d      ", new Range(717.0f, 9660, 9769), null, "   11  "));
        bands.add(new Band(30, "     2300 WCS    ", new Range(2350.0f, 9770, 9869), new Range(2305.0f, 27660, 27759), "   10  ", 45.0f));
        bands.add(new Band(31, "       450       ", new Range(462.5f, 9870, 9919), new Range(452.5f, 27760, 27809), "   5   ", 10.0f));
        bands.add(new Band(32, "   1500 L-band   ", new Range(1452.0f, 9920, 10359), null, "   44  "));
        // Channels above 65535 fall outside the TDD window tested in EarfcnInfo, so these bands,
        // and 252 and 255, are reported as FDD.
        bands.add(new Band(65, "      2100+      ", new Range(2110.0f, 65536, 66435), new Range(1920.0f, 131072, 131971), "   90  ", 190.0f));
        bands.add(new Band(66, "      AWS-3      ", new Range(2110.0f, 66436, 67335), new Range(1710.0f, 131972, 132671), "90/70", 400.0f));
        bands.add(new Band(67, "      700 EU     ", new Range(738.0f, 67336, 67535), null, "   20  "));
        bands.add(new Band(68, "      700 ME     ", new Range(753.0f, 67536, 67835), new Range(698.0f, 132672, 132971), "  30 ", 55.0f));
        bands.add(new Band(69, "       2500      ", new Range(2570.0f, 67836, 68335), null, "   50  "));
        bands.add(new Band(70, "      AWS-4      ", new Range(1995.0f, 68336, 68585), new Range(1695.0f, 132972, 133121), "25/15", 300.0f));
        bands.add(new Band(252, " Unlicensed NII-1", new Range(5150.0f, 255144, 256143), null, "  100  "));
        bands.add(new Band(255, " Unlicensed NII-3", new Range(5725.0f, 260894, 262143), null, "  125  "));

        // From here every downlink range lies between 36000 and 65534, so these bands are reported
        // as TDD.
        bands.add(new Band(33, "     TD 1900     ", new Range(1900.0f, 36000, 36199), null, "   20  "));
        bands.add(new Band(34, "     TD 2000     ", new Range(2010.0f, 36200, 36349), null, "   15  "));
        bands.add(new Band(35, "   TD PCS Lower  ", new Range(1850.0f, 36350, 36949), null, "   60  "));
        bands.add(new Band(36, "   TD PCS Upper  ", new Range(1930.0f, 36950, 37549), null, "   60  "));
        bands.add(new Band(37, "TD PCS Center gap", new Range(1910.0f, 37550, 37749), null, "   20  "));
        bands.add(new Band(38, "     TD 2600     ", new Range(2570.0f, 37750, 38249), null, "   50  "));
        bands.add(new Band(39, "     TD 1900+    ", new Range(1880.0f, 38250, 38649), null, "   40  "));
        bands.add(new Band(40, "     TD 2300     ", new Range(2300.0f, 38650, 39649), null, "  100  "));
        bands.add(new Band(41, "     TD 2500     ", new Range(2496.0f, 39650, 41589), null, "  194  "));
        bands.add(new Band(42, "     TD 3500     ", new Range(3400.0f, 41590, 43589), null, "  200  "));
        bands.add(new Band(43, "     TD 3700     ", new Range(3600.0f, 43590, 45589), null, "  200  "));
        bands.add(new Band(44, "      TD 700     ", new Range(703.0f, 45590, 46589), null, "  100  "));
        bands.add(new Band(45, "     TD 1500     ", new Range(1447.0f, 46590, 46789), null, "   20  "));
        bands.add(new Band(46, "  TD Unlicensed  ", new Range(5150.0f, 46790, 54539), null, "  775  "));
        bands.add(new Band(47, "      TD V2X     ", new Range(5855.0f, 54540, 55239), null, "   70  "));
        bands.add(new Band(48, "     TD 3600     ", new Range(3550.0f, 55240, 56739), null, "  150  "));

    }
}
