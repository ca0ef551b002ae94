package com.meltara.ssmp.function.download;

/**
 * Download test settings; 0 in any field keeps the node's value or the default.
 */
public class DownloadConfig {

    /**
     * 统计方式：0 线程统计流量，1 系统统计流量，2 先检测系统统计是否可用
     */
    private int dataCatchType;
    /**
     * 0 reports the speed of each interval, any other value the average since the start.
     */
    private int dataBackType;
    /**
     * The sample interval in ms; used only from 100 on.
     */
    private int dataBackTime;
    /**
     * Threads per node; below 1 means 1.
     */
    private int threadNum;

    public int getDataCatchType() {
        return dataCatchType;
    }

    /**
     * Takes 0, 1 or 2 as listed on the field.
     */
    public void setDataCatchType(int dataCatchType) {
        this.dataCatchType = dataCatchType;
    }

    public int getDataBackType() {
        return dataBackType;
    }

    public void setDataBackType(int dataBackType) {
        this.dataBackType = dataBackType;
    }

    public int getDataBackTime() {
        return dataBackTime;
    }

    /**
     * Values below 100 fall back to the default: 50 does, 100 does not.
     */
    public void setDataBackTime(int dataBackTime) {
        this.dataBackTime = dataBackTime;
    }

    public int getThreadNum() {
        return threadNum;
    }

    /**
     * 0 or a negative count runs one thread per node.
     */
    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }
}
