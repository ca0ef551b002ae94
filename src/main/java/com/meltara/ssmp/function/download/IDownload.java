package com.meltara.ssmp.function.download;

import android.content.Context;

import com.meltara.ssmp.function.node.data.NodeDownloadData;

import java.util.List;

/**
 * 下载测速: measures the download speed from the given nodes and reports to the listener on the
 * main thread.
 */
public interface IDownload {

    void startDownload(Context context, List<NodeDownloadData> nodes, OnDownloadListener listener);

    /**
     * Non-zero fields in config override each node's values.
     */
    void startDownload(Context context, List<NodeDownloadData> nodes, DownloadConfig config, OnDownloadListener listener);

    void stopDownload();

    void release();
}
