/*
 * Holds one reading of the serving cell: identity numbers, signal values and an optional 5G JSON
 * string. Each field is written and read through its accessor as given, with no checks or
 * conversions.
 */
package com.meltara.sqmp.function.signal.data;

/**
 * SQMP's signal result, which MeltaRa holds for the speed test: the serving cell and its signal
 * values (dBm, dB), -999 for each one the device does not report.
 */
public class SignalData {
    /**
     * 2, 3, 4 or 5 (G); -999 when unknown.
     */
    private int generation;
    /**
     * An int field never set stays 0, Java's default, not -999. So -999 appears only where a
     * setter wrote it, and a fresh instance reads as all zeros.
     */
    private int mnc;
    private int lac;
    private int cid;
    private int tac;
    private int psc;
    private int pci;
    /**
     * The LTE eNodeB id.
     */
    private int nodeBid;
    /**
     * Signal values, in dBm or dB as the class comment says. Like the identity numbers they start
     * at 0 until a setter runs, so a reading nobody wrote cannot be told apart from a real 0 here.
     */
    private int dbm;
    private int rssi;
    private int rsrp;
    private int rsrq;
    private int rssnr;
    private int cqi;
    /**
     * The CDMA EV-DO SNR.
     */
    private int snr;
    /**
     * The 3G RSCP.
     */
    private int rscp;
    /**
     * The 5G (NR) signal as JSON; null without one.
     */
    private String g5;

    public int getGeneration() {
        return generation;
    }

    /**
     * Accepts any int; nothing limits it to 2, 3, 4, 5 or -999.
     */
    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public int getLac() {
        return lac;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getTac() {
        return tac;
    }

    public void setTac(int tac) {
        this.tac = tac;
    }

    public int getPsc() {
        return psc;
    }

    public void setPsc(int psc) {
        this.psc = psc;
    }

    public int getPci() {
        return pci;
    }

    public void setPci(int pci) {
        this.pci = pci;
    }

    public int getNodeBid() {
        return nodeBid;
    }

    public void setNodeBid(int nodeBid) {
        this.nodeBid = nodeBid;
    }

    public int getDbm() {
        return dbm;
    }

    public void setDbm(int dbm) {
        this.dbm = dbm;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRsrp() {
        return rsrp;
    }

    public void setRsrp(int rsrp) {
        this.rsrp = rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    public void setRsrq(int rsrq) {
        this.rsrq = rsrq;
    }

    public int getRssnr() {
        return rssnr;
    }

    public void setRssnr(int rssnr) {
        this.rssnr = rssnr;
    }

    public int getCqi() {
        return cqi;
    }

    public void setCqi(int cqi) {
        this.cqi = cqi;
    }

    public int getSnr() {
        return snr;
    }

    public void setSnr(int snr) {
        this.snr = snr;
    }

    public int getRscp() {
        return rscp;
    }

    public void setRscp(int rscp) {
        this.rscp = rscp;
    }

    public String getG5() {
        return g5;
    }

    /**
     * Stored as a string without parsing, so malformed JSON is only noticed by whoever reads it.
     */
    public void setG5(String g5) {
        this.g5 = g5;
    }
}
