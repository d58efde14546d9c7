/*
 * Static logging helpers that write to logcat under the compressor module's class name.
 * logTimeCamp logs the whole seconds since its previous call. writeToFile, while debug is on, also
 * appends a timestamped line to a file on external storage.
 */
package com.dorrobex.imagecompress.utils;

import android.util.Log;

import com.dorrobex.imagecompress.ImageCompressorModule;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    private static final String TAG = ImageCompressorModule.class.getName();
    /**
     * Set when the class loads, so the first logTimeCamp measures from then.
     */
    static long sLastTimeCamp = System.currentTimeMillis();
    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
    private static boolean IN_DEBUG = true;
    private static final boolean DEBUG = true;

    public static void log(String tag, String msg) {
        // The "" + msg concatenation turns a null message into the text "null".
        Log.i(tag, "" + msg);
    }

    public static void logi(String msg) {
        Log.i(TAG, "" + msg);
    }

    public static void logd(String msg) {
        Log.d(TAG, "" + msg);
    }

    public static void logw(String msg) {
        Log.w(TAG, "" + msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, "" + msg);
    }

    public static void logv(String msg) {
        Log.v(TAG, "" + msg);
    }

    public static void logTimeCamp(String msg) {
        long current = System.currentTimeMillis();
        // Integer division truncates, so 2,999 ms logs as "2s".
        int s = (int) ((current - sLastTimeCamp) / 1000);
        sLastTimeCamp = current;
        Log.v(TAG, s + "s, " + msg);
    }

    private static String nowTimeFormatStr() {
        return formatter.format(new Date());
    }

    public static void setDebug(boolean isDebug) {
        IN_DEBUG = isDebug;
    }

    public static final void writeToFile(String info) {
        // IN_DEBUG starts true; setDebug(false) stops only the file writes, not the logcat
        // methods.
        if (!IN_DEBUG) {
            return;
        }
        logv(info);
        try {
            // Target is ".timer/info.log" under the external storage path; missing parent
            // directories are created first.
            String timerPath = UZUtility.getExternaStoragePath() + ".timer/";
            File file = new File(timerPath, "info.log");
            File pFile = file.getParentFile();
            if (!pFile.exists()) {
                pFile.mkdirs();
            }
            // Opened in append mode; each entry is one line of "yyyy-MM-dd HH-mm-ss:info", written
            // with the platform default charset.
            try (FileOutputStream outStream = new FileOutputStream(file, true)) {
                String hintInfo = nowTimeFormatStr() + ":" + info + "\n";
                outStream.write(hintInfo.getBytes());
                outStream.flush();
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers continue as if the write succeeded.
            e.printStackTrace();
        }
    }
}
