package com.meltara.ssmp.function.upload;

import com.meltara.ssmp.function.upload.data.UploadData;

import java.util.List;

/**
 * Upload test callbacks. Speeds are in bytes per second; records hold one entry per thread.
 */
public interface OnUploadListener {

    void onUploadStart();

    /**
     * One progress sample in bytes per second, sent while the test runs.
     */
    void onUploadProcess(long speed);

    void onUploadSuccess(UploadData data, List<Object[]> records);

    /**
     * records still holds one entry per thread when the test fails.
     */
    void onUploadFail(int code, String msg, List<Object[]> records);

    void onUploadCancel();
}
