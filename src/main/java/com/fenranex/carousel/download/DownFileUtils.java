package com.fenranex.carousel.download;

import android.content.Context;

import java.io.File;

public class DownFileUtils {

    /**
     * The folder of that name in the app's file folder, made if missing, ending in a separator.
     */
    public static String getImagesDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
