/*
 * Collects the server endpoint strings the app calls and the local path where a downloaded update
 * package is stored; each endpoint is built by appending a path to BaseUrl.
 */
package com.fenranex.carousel.utils;

import android.os.Environment;

public class Constant {
      /**
       * The endpoint strings below are concatenated once when the class initializes, so assigning
       * BaseUrl later leaves them built on the old base.
       */
      public static String BaseUrl = "http://ad-server.example/ad-device-app";
    public static String GET_CONFIG = BaseUrl + "/config/get";
    public static String GET_CODE = BaseUrl + "/device/code/get";
    public static String SEND_HEARTBEAT = BaseUrl + "/device/heartbeat/send";
    public static String GET_AD_PLAN = BaseUrl + "/adplan/undownload/get";
    public static String DOWNLOADED_NOTICE = BaseUrl + "/adplan/downloaded/notice";
    public static String SEND_LOG = BaseUrl + "/delivery/log/send";
    public static String GET_COMPLETED = BaseUrl + "/adplan/completed/get";
    public static String CLEARED_NOTICE = BaseUrl + "/adplan/cleared/notice";
    public static String DOWNLOAD_STATUS_GET = BaseUrl + "/download/status/get";
    public static String DOWNLOAD_STATUS_DELETE = BaseUrl + "/download/status/delete";
    public static String DEVICE_LOG = BaseUrl + "/device/log/send";
    /**
     * Resolved once at class load under the external storage root; the fenranex folder is not
     * created here.
     */
    public static final String APK_SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenranex/update.apk";

}
