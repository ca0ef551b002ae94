package com.meltara.ssmp.function.upload;

import com.meltara.ssmp.function.download.DownloadConfig;

/**
 * Upload test settings: the same fields as the download test's, read the same way.
 */
public class UploadConfig extends DownloadConfig {
}
