/*
 * Stores the device code through MyApplication's t_config access under a fixed system id, and the
 * bind string through PreferenceUtil under the key "bind". The Context passed to the two
 * device-code methods is not used.
 */
package com.fenranex.carousel.utils;

import android.content.Context;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.Config;

/**
 * Keeps the device code (in t_config) and the bind string "screenStyle,isBind" across restarts.
 */
public class SaveDeviceMessageInfo {
    private static final int SYSTEM_ID = 1;
    private static final String BIND = "bind";

    /**
     * "" when no code is stored yet.
     */
    public static String readDeviceId(Context context) {
        Config config = MyApplication.getInstance().findDeviceCode(SYSTEM_ID);
        // Tools.toNull maps null, blank text or the text "null" to "", so callers only need to
        // test for "".
        return config == null ? "" : Tools.toNull(config.getDeviceCode());
    }

    public static void saveDeviceId(String deviceId, Context context) {
        Config config = new Config();
        config.setSystemId(SYSTEM_ID);
        config.setDeviceCode(deviceId);
        MyApplication.getInstance().saveDevice(config);
    }

    public static String readBind(Context context) {
        return PreferenceUtil.getInstance(context).getStringValue(BIND);
    }

    public static void saveBind(String bind, Context context) {
        PreferenceUtil.getInstance(context).setStringValue(BIND, bind);
    }
}
