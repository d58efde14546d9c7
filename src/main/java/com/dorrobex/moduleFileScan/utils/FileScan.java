/*
 * Serves two module calls and reports each result through UZModuleContext as a JSON object with
 * "status" and either "data" or "msg". openFileScan queries the MediaStore Files table for rows
 * whose MIME type is among the configured ones. The rows are sorted by _id, optionally paged, and
 * each becomes a FileInfo JSON object. streamToAbsolutePath resolves each Uri string through
 * ContentUriUtils. Both calls store the context they answer on in a field, overwriting the
 * previous caller's context.
 */
package com.dorrobex.moduleFileScan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dorrobex.moduleFileScan.config.ResourcesConfig;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileScan {
    private static FileScan mInstance;
    private Context context;
    private UZModuleContext uzModuleContext;

    public FileScan(Context context) {
        this.context = context;
    }

    /**
     * The instance is created on the first call only. Later calls return it and ignore their
     * context argument.
     */
    public static FileScan getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new FileScan(context);
        }
        return mInstance;
    }

    /**
     * 文件扫描
     *
     * @param resourcesConfig 配置信息
     */
    public void openFileScan(ResourcesConfig resourcesConfig) throws JSONException {
        this.uzModuleContext = resourcesConfig.uzModuleContext;
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            // Any exception while querying, including the one raised when fileTypes is null, lands
            // in the catch and is reported through error with its message.
            JSONArray fileListData = getFileListData(resourcesConfig);
            ret.putOpt("data", fileListData);
            uzModuleContext.success(ret);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("status", false);
            ret.put("msg", e.getMessage());
            uzModuleContext.error(ret);
        }
    }

    /**
     * 文件地址转物理地址
     */
    public void streamToAbsolutePath(UZModuleContext uzModuleContext, List<String> urisList) throws JSONException {
        this.uzModuleContext = uzModuleContext;
        JSONObject ret = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < urisList.size(); i++) {
                // A Uri that resolves to nothing gives null, which toJSON turns into an empty
                // object. The data array therefore keeps one entry per input, in the same order.
                FileInfo fileInfo = ContentUriUtils.getFilePath(uzModuleContext.getContext(), Uri.parse(urisList.get(i)));
                jsonArray.put(JsonHelper.toJSON(fileInfo));
            }
            ret.put("data", jsonArray);
            ret.put("status", true);
            this.uzModuleContext.success(ret, true);
        } catch (Exception e) {
            ret.put("status", false);
            ret.put("msg", e.getMessage());
            this.uzModuleContext.error(ret);
            e.printStackTrace();
        }

    }

    private JSONArray getFileListData(ResourcesConfig resourcesConfig) throws JSONException {
        List<String> fileTypes = resourcesConfig.fileTypes;
        String orderBy = resourcesConfig.orderBy;

        JSONArray jsonArray = new JSONArray();
        // 分页
        // From Android 11 on the media provider refuses a limit in the sort order, so there the
        // page goes in the query arguments below instead.
        if (resourcesConfig.pageSize > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // With orderBy "desc", pageNum 20 and pageSize 10, the sort becomes "_id desc limit
            // 20,10", which skips 20 rows and returns the next 10.
            orderBy += " limit " + resourcesConfig.pageNum + "," + resourcesConfig.pageSize;
        }
        String[] projection = {
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATE_ADDED,
        };
        // 按文件类型(mime_type)筛选
        String selection = "";

        // If fileTypes is null because no fileType was given, this loop throws
        // NullPointerException. For ["image/png", "application/pdf"] it builds "mime_type = ? OR
        // mime_type = ?", and the arguments below follow the same order.
        for (int i = 0; i < fileTypes.size(); i++) {

            if (i != 0) {
                selection = selection + " OR ";
            }
            selection = selection + MediaStore.Files.FileColumns.MIME_TYPE + " = ?";

        }
        String[] selectionArgs = fileTypes.toArray(new String[fileTypes.size()]);


        Cursor cursor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            // The sort direction comes only from ResourcesConfig, where it is limited to asc or
            // desc.
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns._ID + " " + orderBy);
            if (resourcesConfig.pageSize > 0) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, resourcesConfig.pageNum);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, resourcesConfig.pageSize);
            }
            // On this path the page is passed as an offset and a limit in the Bundle instead of
            // being appended to the sort clause.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, queryArgs, null);
        } else {
            cursor = context.getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    selection,
                    selectionArgs, MediaStore.Files.FileColumns._ID + " " + orderBy);
        }
        // No cursor, e.g. the provider is unavailable, gives an empty list.
        if (cursor == null) {
            return jsonArray;
        }

        int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
        int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE);
        int dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);

        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataCol);
                String title = cursor.getString(titleCol);
                long dateAdded = cursor.getLong(dateAddedCol);
                // Paths that are missing or without a dot are skipped, so the page can return
                // fewer rows than pageSize.
                if (path == null || path.lastIndexOf(".") == -1) {
                    continue;
                }
                String fileType = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                long size = cursor.getLong(sizeCol);
                // The name comes from the TITLE column rather than the path, and dateAdded is
                // MediaStore's DATE_ADDED, stored in seconds.
                jsonArray.put(JsonHelper.toJSON(new FileInfo(title, fileType, path, size, dateAdded)));
            }
        } finally {
            // The cursor is closed in finally, so an exception in the middle of the loop still
            // releases it.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return jsonArray;
    }
}
