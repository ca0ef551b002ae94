package com.meltara.basis.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Facts about the phone itself.
 */
public class PhoneUtil {

    /**
     * The CPU, from the kernel's /proc and /sys files; "" for what they don't tell.
     */
    public static class Hardware {

        /**
         * Only cpu0 is read; other cores or clusters may run at other frequencies.
         */
        private static final String CPU_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

        /**
         * The "Hardware" or else "model name" line of /proc/cpuinfo.
         */
        public static String getCpuName() {
            // Stays "" when neither line is present or the file cannot be read.
            String model = "";
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit of 2 keeps any colons that appear in the value.
                    String[] pair = line.split(":", 2);
                    // "Hardware" wins even when it comes after "model name", because it returns at
                    // once.
                    if (pair.length == 2 && pair[0].trim().equals("Hardware")) {
                        return pair[1].trim();
                    }
                    // Only the first "model name" is kept, since some CPUs list one per core.
                    if (pair.length == 2 && pair[0].trim().equals("model name") && model.isEmpty()) {
                        model = pair[1].trim();
                    }
                }
            } catch (Exception e) {
                // no cpuinfo: unknown
            }
            return model;
        }

        /** In kHz. */
        public static String getMaxCpuFreq() {
            return readLine(CPU_FREQ + "cpuinfo_max_freq");
        }

        /** In kHz. */
        public static String getMinCpuFreq() {
            return readLine(CPU_FREQ + "cpuinfo_min_freq");
        }

        /** In kHz. */
        public static String getCurCpuFreq() {
            return readLine(CPU_FREQ + "scaling_cur_freq");
        }

        private static String readLine(String path) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                // An empty file gives "", the same as a missing one.
                return line == null ? "" : line.trim();
            } catch (Exception e) {
                return "";
            }
        }
    }
}
