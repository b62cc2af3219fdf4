/*
 * Reports an image's URL and local file path, or a failure.
 */
package com.fenranex.carousel.download;

/**
 * 图片下载回调
 */
public interface ImageCallBack {
    public void onSuccess(String imageurl, String filePath);

    public void onFailed();
}
