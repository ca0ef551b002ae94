package com.meltara.ssmp.function.download;

import com.meltara.ssmp.function.download.data.DownloadData;

import java.util.List;

/**
 * Download test callbacks. Speeds are in bytes per second; records hold one entry per thread.
 */
public interface OnDownloadListener {

    void onDownloadStart();

    void onDownloadProcess(long speed);

    void onDownloadSuccess(DownloadData data, List<Object[]> records);

    /**
     * Records still arrive on failure, one entry per thread, as on success.
     */
    void onDownloadFail(int code, String msg, List<Object[]> records);

    void onDownloadCancel();
}
