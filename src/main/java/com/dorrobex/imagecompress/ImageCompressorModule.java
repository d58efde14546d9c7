/*
 * Exposes two script-callable methods to the host web view. getBase64 resolves a widget path,
 * encodes the bitmap there as Base64 and replies with {base64}. compression hands a path array to
 * Luban, which writes results into the app's external "compress" directory, skips empty and GIF
 * paths, and replies once with {paths} after every input has reported back. Both methods fill the
 * shared linkedHashMap, pass it to ModuleUtil.successResult, and then clear it.
 */
package com.dorrobex.imagecompress;

import android.text.TextUtils;

import com.dorrobex.imagecompress.utils.LogUtil;
import com.dorrobex.imagecompress.utils.ModuleUtil;
import com.top.zibin.luban.CompressionPredicate;
import com.top.zibin.luban.Luban;
import com.top.zibin.luban.OnCompressListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ImageCompressorModule extends UZModule {

    /**
     * Scratch reply map: successResult copies its entries into a new JSONObject, so clearing it
     * right after each reply keeps keys from reaching the next reply.
     */
    private LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
    /**
     * Evaluated while the instance is constructed, so context() is called before any script method
     * runs.
     */
    private final String filePath = context().getExternalFilesDir("compress").getPath();
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public ImageCompressorModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Returns null when either path is empty; otherwise it attempts the rename, ignores the
     * boolean from renameTo, and returns a File naming the target path in both cases.
     */
    private File renameFile(String fileAbsolutePath, String newFileAbsolutePath) {
        if (TextUtils.isEmpty(fileAbsolutePath)) return null;
        if (TextUtils.isEmpty(newFileAbsolutePath)) return null;

        File fromFile = new File(fileAbsolutePath);
        File toFile = new File(newFileAbsolutePath);
        fromFile.renameTo(toFile);

        return new File(newFileAbsolutePath);
    }

    public void jsmethod_getBase64(UZModuleContext uzModuleContext) {
        String path = uzModuleContext.optString("path");
        // The script path is resolved against the widget before encoding, so widget-relative paths
        // reach bitmapToBase64 as real file paths.
        String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        String baseData = UZUtility.bitmapToBase64(realPath);
        linkedHashMap.put("base64", baseData);
        ModuleUtil.successResult(uzModuleContext, linkedHashMap);
        linkedHashMap.clear();
    }

    public void jsmethod_compression(final UZModuleContext uzModuleContext) {
        // Both values are scaled and truncated to int below: size 0.5 gives ignoreBy 500, and the
        // default quality 0.8 gives 80.
        final double size = uzModuleContext.optDouble("size");
        final double quality = uzModuleContext.optDouble("quality", 0.8D);
        final JSONArray images = uzModuleContext.optJSONArray("path");
        // A missing or empty path array sends no reply at all.
        if (images != null && images.length() > 0) {
            final List<String> originalImages = new ArrayList<>();
            // Positions stay aligned with the indexes Luban reports, which is why
            // originalImages.get(i) finds the matching source for a callback.
            for (int i = 0; i < images.length(); i++) {
                originalImages.add(images.optString(i));
            }
            // results of an earlier call must not count towards this one, nor this call's towards a
            // later one, so each call keeps its own list
            final List<String> compressResults = new ArrayList<>();
            Luban.with(context())
                    .load(originalImages)
                    .ignoreBy((int) (size * 1000))
                    .quality((int) (quality * 100))
                    .setTargetDir(filePath)
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // Empty paths and paths ending in ".gif" in any case, for example
                            // "A.GIF", are rejected by this filter.
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    }).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int i, File file) {
                    LogUtil.logd("compressImages onSuccess: i=== " + i + "; file ===" + file);
                    // If Luban reports an empty output path, the original path at the same index
                    // is used instead.
                    if (TextUtils.isEmpty(file.getPath())) {
                        compressResults.add(originalImages.get(i));
                    } else {
                        compressResults.add(file.getPath());
                    }
                    // The reply is sent only once the count of results equals the number of
                    // inputs; entries are appended in callback order.
                    if (compressResults.size() == images.length()) {
                        linkedHashMap.put("paths", compressResults);
                        ModuleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                    }
                }

                @Override
                public void onError(int i, Throwable throwable) {
                    // An image that fails to compress keeps its original path, and still counts.
                    onSuccess(i, new File(originalImages.get(i)));
                }
            }).launch();
        }

    }
}
