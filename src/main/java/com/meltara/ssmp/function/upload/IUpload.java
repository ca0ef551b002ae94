package com.meltara.ssmp.function.upload;

import android.content.Context;

import com.meltara.ssmp.function.node.data.NodeUploadData;

import java.util.List;

/**
 * 上传测速: measures the upload speed to the given nodes and reports to the listener on the main
 * thread.
 */
public interface IUpload {

    void startUpload(Context context, List<NodeUploadData> nodes, OnUploadListener listener);

    /**
     * UploadConfig has DownloadConfig's fields, and they are read the same way here.
     */
    void startUpload(Context context, List<NodeUploadData> nodes, UploadConfig config, OnUploadListener listener);

    void stopUpload();

    void release();
}
