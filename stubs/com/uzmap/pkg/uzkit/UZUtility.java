package com.uzmap.pkg.uzkit;

import android.os.Environment;
import android.util.Base64;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the engine's utilities that the modules call: script paths and Base64 images.
 */
public class UZUtility {

    /** widget://x is x in the widget folder, fs://x in the app's files, file:///x is /x. */
    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("widget://")) {
            return new File(widgetInfo.widgetPath, path.substring("widget://".length())).getPath();
        }
        if (path.startsWith("fs://")) {
            return new File(widgetInfo.fsPath, path.substring("fs://".length())).getPath();
        }
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path;
    }

    /** The bytes of the image file at the path in Base64, or null when it cannot be read. */
    public static String bitmapToBase64(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getExternaStoragePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }
}
