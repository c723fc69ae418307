/*
 * Stand-in for the helpers of Google's APK expansion downloader library, which no registry here
 * serves: only the members that the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /** Texts indexed by IDownloaderClient's STATE_* values, which run from 1 to 19. */
    private static final int[] STATE_TEXTS = {
            R.string.state_unknown,
            R.string.state_idle,
            R.string.state_fetching_url,
            R.string.state_connecting,
            R.string.state_downloading,
            R.string.state_completed,
            R.string.state_paused_network_unavailable,
            R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled_need_cellular_permission,
            R.string.state_paused_need_cellular_permission,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_wifi,
            R.string.state_paused_roaming,
            R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url,
            R.string.state_failed_sdcard_full,
            R.string.state_failed_canceled,
            R.string.state_failed,
    };

    /** "main.<version>.<package>.obb", or "patch." in front for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** <external storage>/Android/obb/<package> */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True only when the file is there with exactly fileSize bytes; a wrong-sized one is deleted when asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : STATE_TEXTS[0];
    }
}
