/*
 * Holds one SIM slot's identity codes, its serving cell and its neighbour cells, with checks that
 * classify the operator from the MCC and MNC strings.
 */
package com.meltara.flutter.plugins.cellular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 网络模块中最主要的数据，运营商，卡槽，小区信息
 */
public class Slot {


    public String iccid;
    public String imei;
    public String imsi;
    public String mcc;
    public String mnc;
    public String iccidInfo;
    public String phoneNumber;
    public String meid;

    public String networkName;

    public Cell cell = new Cell();

    /**
     * Single calls on this list are synchronized, but iterating it still needs synchronized
     * (ncells) around the loop.
     */
    public List<Cell> ncells = Collections.synchronizedList(new ArrayList<Cell>());

    public String netoperator;
    public String simoperator;

    /**
     * Both codes must be non-null and match as exact strings, so an MNC of 0 or 2 does not match
     * the two-digit forms. The three checks use sets of MNCs that do not overlap.
     */
    public boolean isCMCC() {
        String mnc = this.mnc;
        String mcc = this.mcc;
        return mcc != null && mnc != null && mcc.equals("460") && (mnc.equals("00") || mnc.equals("02") || mnc.equals("04") || mnc.equals("07") || mnc.equals("20"));
    }

    public boolean isCNCC() {
        String mnc = this.mnc;
        String mcc = this.mcc;
        return mcc != null && mnc != null && mcc.equals("460") && (mnc.equals("03") || mnc.equals("05") || mnc.equals("11"));
    }

    public boolean isCUCC() {
        String mnc = this.mnc;
        String mcc = this.mcc;
        return mcc != null && mnc != null && mcc.equals("460") && (mnc.equals("01") || mnc.equals("06") || mnc.equals("09"));
    }

    @Override
    public String toString() {
        // Prints only the neighbour cell count, not the cells.
        return "Slot{" +
                "cell=" + cell +
                ", networkName='" + networkName + '\'' +
                ", iccid='" + iccid + '\'' +
                ", imei='" + imei + '\'' +
                ", imsi='" + imsi + '\'' +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", iccidInfo='" + iccidInfo + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", meid='" + meid + '\'' +
                ", ncells=" + ncells.size() +
                ", netoperator='" + netoperator + '\'' +
                ", simoperator='" + simoperator + '\'' +
                '}';
    }

}
