package com.meltara.scsp.speedtest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltara.scsp.speedtest.data.PrepareData;
import com.meltara.scsp.speedtest.data.SpeedData;
import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.ping.data.PingData;
import com.meltara.ssmp.function.upload.data.UploadData;

/**
 * The stages of one speed test, in order: start, prepare, ping, download, upload, then finish,
 * fail or cancel. Speeds are in bytes per second.
 */
public interface OnSpeedTestListener {

    void onSpeedTestStart();

    void onSpeedTestPrepareStart();

    /**
     * prepareData tells how many download and upload samples to expect.
     */
    void onSpeedTestPrepareSuccess(@NonNull PrepareData prepareData);

    void onSpeedTestPingStart();

    /**
     * pingData is null when neither the node nor the fallback host answered.
     */
    void onSpeedTestPingSuccess(@Nullable PingData pingData);

    void onSpeedTestDownloadStart();

    void onSpeedTestDownloadProcess(long downloadProcess);

    void onSpeedTestDownloadSuccess(@Nullable DownloadData downloadData);

    void onSpeedTestUploadStart();

    void onSpeedTestUploadProcess(long uploadProcess);

    void onSpeedTestUploadSuccess(@Nullable UploadData uploadData);

    /**
     * Each run ends with exactly one of finish, fail or cancel. speedData may be null.
     */
    void onSpeedTestFinish(@Nullable SpeedData speedData);

    /**
     * msg may be null, so read code first.
     */
    void onSpeedTestFail(int code, @Nullable String msg);

    void onSpeedTestCancel();
}
