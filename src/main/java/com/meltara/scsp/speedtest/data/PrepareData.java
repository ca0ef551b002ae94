package com.meltara.scsp.speedtest.data;

/**
 * What the speed test expects once prepared: the number of download and of upload samples.
 */
public class PrepareData {

    /**
     * Sample counts, 0 until set. A progress display can size itself from them before the first
     * sample arrives.
     */
    private int downloadNumbers;
    private int uploadNumbers;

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

    @Override
    public String toString() {
        return "PrepareData{downloadNumbers=" + downloadNumbers + ", uploadNumbers=" + uploadNumbers + "}";
    }
}
