/*
 * Receives the downloaded file, or a failure, from both download services.
 */
package com.fenranex.carousel.download;

import java.io.File;

/**
 * 图片下载回调
 */
public interface ImageDownLoadCallBack {
    void onDownLoadSuccess(File file);
    void onDownLoadFailed();
}
