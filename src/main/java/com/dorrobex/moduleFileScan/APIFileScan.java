/*
 * Script-callable file access for the host web view. Each entry point first checks
 * READ_EXTERNAL_STORAGE and answers a denial with an error. openFileScan and streamToAbsolutePath
 * run FileScan on a new thread. openFileManager saves its caller's config in a field and opens the
 * system content picker with request code 1001. onActivityResult then turns the picked URI into
 * FileInfo JSON and answers the caller saved in that field.
 */
package com.dorrobex.moduleFileScan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dorrobex.moduleFileScan.config.ResourcesConfig;
import com.dorrobex.moduleFileScan.utils.ContentUriUtils;
import com.dorrobex.moduleFileScan.utils.FileInfo;
import com.dorrobex.moduleFileScan.utils.FileScan;
import com.dorrobex.moduleFileScan.utils.JsonHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APIFileScan extends UZModule {

    /**
     * Set only by openFileManager and read by onActivityResult; each new picker call overwrites
     * it, so a result answers the latest picker caller.
     */
    private ResourcesConfig resourcesConfig;
    /**
     * Reassigned from FileScan.getInstance on each background run.
     */
    private FileScan mediaScanner;

    public APIFileScan(UZWebView webView) {
        super(webView);
    }


    public void jsmethod_openFileScan(final UZModuleContext uzModuleContext) throws JSONException {
        int readPermission;

        // checkSelfPermission exists only from API 23 (M), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readPermission = uzModuleContext.getContext().checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            //如果<23的版本,默认就是有权限的
            readPermission = PackageManager.PERMISSION_GRANTED;
        }

        JSONObject object = new JSONObject();
        // A denial answers with an error and stops.
        if (readPermission == PackageManager.PERMISSION_DENIED) {
            object.put("msg", "not have STORAGE Permission");
            uzModuleContext.error(object, true);
        } else {
            // The scan runs on its own thread so the calling thread is not blocked; exceptions are
            // logged under "fileScan" and answered as an error. The scan keeps its own config, so
            // a picker that is open still answers its own caller.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new config is built on this thread for each scan.
                        ResourcesConfig resourcesConfig = new ResourcesConfig(uzModuleContext, getWidgetInfo());
                        mediaScanner = FileScan.getInstance(uzModuleContext.getContext());
                        mediaScanner.openFileScan(resourcesConfig);
                    } catch (Exception e) {
                        Log.w("fileScan", e.getMessage());
                        try {
                            uzModuleContext.error(new JSONObject().put("status", false).put("msg", e.getMessage()));
                        } catch (JSONException ignored) {
                        }
                    }
                }
            });
            thread.start();
        }
    }
    
    public void jsmethod_openFileManager(final UZModuleContext uzModuleContext) throws JSONException {

        int readPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readPermission = uzModuleContext
                    .getContext()
                    .checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            //如果<23的版本,默认就是有权限的
            readPermission = PackageManager.PERMISSION_GRANTED;
        }

        JSONObject object = new JSONObject();
        if (readPermission == PackageManager.PERMISSION_DENIED) {
            object.put("msg", "not have STORAGE Permission");
            uzModuleContext.error(object, true);
        } else {
            // Must be stored before the picker opens, because onActivityResult reaches the caller
            // only through this field.
            resourcesConfig = new ResourcesConfig(uzModuleContext, getWidgetInfo());
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is allowed, and CATEGORY_OPENABLE limits choices to URIs that can be
            // opened as streams.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 is handled here; resultCode is not checked, so a picker that
        // returns no Intent reaches the "data is null" branch.
        if (requestCode == 1001) {
            JSONObject object = new JSONObject();
            try {
                if (data != null) {
                    Uri uri = data.getData();
                    // ContentUriUtils resolves the content URI to FileInfo, and JsonHelper
                    // converts that to JSON for the reply.
                    FileInfo file = ContentUriUtils.getFilePath(resourcesConfig.uzModuleContext.getContext(), uri);
                    JSONObject fileInfo = JsonHelper.toJSON(file);
                    //用于文件管理器，非异步
                    object.put("status", true);
                    object.put("data", fileInfo);
                    resourcesConfig.uzModuleContext.success(object, true);
                } else {
                    object.put("status", false);
                    object.put("msg", "data is null");
                    resourcesConfig.uzModuleContext.error(object);
                }
            } catch (JSONException e) {
                // A JSON failure here is rethrown unchecked, because onActivityResult cannot
                // declare JSONException.
                throw new RuntimeException(e);
            }
        }
    }

    public void jsmethod_streamToAbsolutePath(final UZModuleContext uzModuleContext) throws JSONException {
        int readPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readPermission = uzModuleContext.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            readPermission = PackageManager.PERMISSION_GRANTED;
        }
        JSONObject object = new JSONObject();
        if (readPermission == PackageManager.PERMISSION_DENIED) {
            object.put("msg", "not have STORAGE Permission");
            uzModuleContext.error(object, true);
        }else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = new JSONObject();
                    try {
                        // The array is read before the null check; a missing key replies with
                        // status false and a message asking for a file path.
                        List list = uzModuleContext.optArray("streamPath");
                        if (uzModuleContext.isNull("streamPath")) {
                            object.put("status", false);
                            object.put("msg", "请传入文件路径");
                            uzModuleContext.success(object);
                            return;
                        }
                        // FileScan receives the context and list and sends the reply itself; only
                        // JSONException is caught on this thread.
                        mediaScanner = FileScan.getInstance(uzModuleContext.getContext());
                        mediaScanner.streamToAbsolutePath(uzModuleContext,list);
                    } catch (JSONException e) {
                        Log.w("fileScan", e.getMessage());
                    }
                }
            });
            thread.start();
        }
    }
}
