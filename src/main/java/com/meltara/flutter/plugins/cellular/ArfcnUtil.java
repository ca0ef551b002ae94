/*
 * Maps a GSM channel number to uplink and downlink frequencies in MHz using a fixed table of band
 * ranges built once in a static block. getArfcnInfos checks every range containing the number,
 * computes the uplink from the range's base plus 0.2 MHz per channel step, adds the range's gap
 * for the downlink, and stores the pair array in a shared cache keyed by the number.
 * ArfcnInfo.desc turns one result into label and value strings for display.
 */
package com.meltara.flutter.plugins.cellular;

import android.util.SparseArray;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ArfcnUtil {

    /**
     * Cached arrays are returned as the same instance on later lookups, including all-null arrays
     * for uncovered numbers.
     */
    static private SparseArray<ArfcnInfo[]> infoCache = new SparseArray<>();

    /**
     * When two ranges match, the one added later fills the second result slot, so table order
     * matters.
     */
    static private ArrayList<Designation> designations = new ArrayList<>();

    public static class ArfcnInfo {
        public Designation designation;
        public int arfcn;
        public float freq_ul;
        public float freq_dl;

        public ArfcnInfo(Designation designation, int arfcn, float freq_ul, float freq_dl) {
            this.designation = designation;
            this.arfcn = arfcn;
            this.freq_ul = freq_ul;
            this.freq_dl = freq_dl;
        }

        /**
         * Returns alternating labels and values; simple drops the BAND pair and the " MHz" unit.
         * For channel 100 with simple false: BAND, GSM 900, ARFCN, 100, FREQ ↓↑, 955/910 MHz.
         */
        public ArrayList<String> desc(boolean simple) {
            ArrayList<String> infos = new ArrayList<>();

            if (!simple) {
                infos.add("BAND");
                infos.add(designation.designation);
            }

            infos.add("ARFCN");
            infos.add(String.valueOf(arfcn));

            infos.add("FREQ ↓↑");
            DecimalFormat df = new DecimalFormat("#.###");

            // Downlink is written before uplink, following the arrow order of the label.
            infos.add(df.format(freq_dl) + "/" + df.format(freq_ul) + (simple ? "" : " MHz"));

            return infos;
        }
    }


    public static class Designation {
        public String band;
        public String designation;

        //ARFCN范围
        int min;
        /**
         * Both min and max are inclusive bounds in getArfcnInfos.
         */
        int max;

        //上行频率计算方式：最小值 + 信道号增量(200Khz) (单位MHz)
        float frequency_ul_base;

        //下行频率计算方式: 上级数值 + 多频点跨度(单位MHz)
        int frequency_dl_add;

        public Designation(String band, String designation, int min, int max, double fbase, int fadd) {
            this.band = band;
            this.designation = designation;
            this.min = min;
            this.max = max;
            this.frequency_ul_base = (float) fbase;
            this.frequency_dl_add = fadd;
        }
    }

    static {
        //FREQ = 最小值 + 信道号增量(200Khz) (单位 MHZ)
        designations.add(new Designation("GSM 500", "GSM 450", 259, 293, 450.6, 10));
        designations.add(new Designation("GSM 500", "GSM 480", 306, 340, 479.0, 10));
        designations.add(new Designation("GSM 700", "GSM 750", 438, 511, 747.2, 30));
        designations.add(new Designation("GSM 850", "GSM 850", 128, 251, 824.2, 45));
        designations.add(new Designation("GSM 900", "GSM 900", 0, 124, 890.0, 45));
        // getArfcnInfos recognises this range by its max of 1023 and counts from 1024, so channel
        // 975 gives 890.0 - 49*0.2 = 880.2 up and 925.2 down.
        designations.add(new Designation("GSM 900", "GSM 900", 955, 1023, 890.0, 45));

        //下行频率 = ul + add
        designations.add(new Designation("GSM 1800", "DCS 1800", 512, 885, 1710.2, 95));
        // Channels 512 to 810 also fall in the DCS range, so they yield two results; 512 gives
        // 1710.2/1805.2 and 1850.2/1930.2.
        designations.add(new Designation("GSM 1900", "PCS 1900", 512, 810, 1850.2, 80));
    }

    /**
     * 获取 arfcn 对应的上下行频率
     */
    public static ArfcnInfo[] getArfcnInfos(int arfcn) {
        if (infoCache.get(arfcn) != null) {
            return infoCache.get(arfcn);
        }
        ArfcnInfo[] infos = new ArfcnInfo[2];
        for (Designation designation : designations) {
            if (arfcn >= designation.min && arfcn <= designation.max) {

                //计算上行频率 信道号 * 200Khz
                float freq = designation.frequency_ul_base +

                        ((designation.max == 1023 ? arfcn - 1024 : arfcn - designation.min) * 0.2f);

                // Example: channel 100 in the 0 to 124 range gives 890.0 + 100*0.2 = 910.0 up and
                // 910.0 + 45 = 955.0 down.
                ArfcnInfo info = new ArfcnInfo(designation, arfcn, freq, freq + designation.frequency_dl_add);

                //至多两个信道组 上下行
                if (infos[0] == null) {
                    // With this table at most two ranges overlap, so slot 1 is never overwritten.
                    infos[0] = info;
                } else {
                    infos[1] = info;
                }
            }
        }
        // Numbers no range covers still cache an all-null array, so callers must null-check both
        // slots.
        infoCache.append(arfcn, infos);
        return infos;
    }
}
