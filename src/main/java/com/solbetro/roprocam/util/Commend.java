package com.solbetro.roprocam.util;

import android.content.Context;

/**
 * State shared between pages: the app's folders, and the flags a finished download sets so the
 * local-files page reloads that folder.
 */
public class Commend {
    public static boolean fresh_Local_Image = false;
    public static boolean fresh_Local_Video = false;
    public static boolean fresh_Local_Locked = false;

    /**
     * Sets FileUtil's folder paths under the app's external files folder, each ending with "/".
     */
    public static void init(Context context) {
        String root = context.getExternalFilesDir("").getAbsolutePath() + "/";
        FileUtil.IMAGE_FILE_PATH = root + "Images/";
        FileUtil.VIDEO_FILE_PATH = root + "Videos/";
        FileUtil.LOCAL_FILE_PATH = root + "Locked/";
        FileUtil.APP_LOG_PATH = root + "Log/";
        FileUtil.THUMB_FILE_PATH = root + "Thumbnail/";
    }
}
