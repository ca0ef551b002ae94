/*
 * Shared constants: superscript digits zero to three and a dash separator.
 */
package com.meltara.flutter.plugins.cellular;

public class CellUtil {
    public static String[] superscripts={"⁰","¹","²","³"};

    public static String split = "-";
}
