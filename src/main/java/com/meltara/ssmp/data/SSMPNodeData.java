/*
 * Holds per-node figures: a node name, download and upload counts, and download and upload times,
 * all plain ints except the name. Unlike the sibling data types it declares no clone override and
 * no Serializable of its own, relying on what SSMPBaseData provides.
 */
package com.meltara.ssmp.data;

public class SSMPNodeData extends SSMPBaseData{
    private int downloadNumbers;
    private int uploadNumbers;
    private String nodeName;
    private int downTime;
    private int upTime;

    public int getDownloadNumbers() {
        return downloadNumbers;
    }

    public void setDownloadNumbers(int downloadNumbers) {
        this.downloadNumbers = downloadNumbers;
    }

    public int getUploadNumbers() {
        return uploadNumbers;
    }

    public void setUploadNumbers(int uploadNumbers) {
        this.uploadNumbers = uploadNumbers;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getDownTime() {
        return downTime;
    }

    public void setDownTime(int downTime) {
        this.downTime = downTime;
    }

    public int getUpTime() {
        return upTime;
    }

    public void setUpTime(int upTime) {
        this.upTime = upTime;
    }
}
