/*
 * Reads the module call's parameters once, in the constructor, into public fields that FileScan
 * reads later: the allowed MIME types, the sort direction and the paging values. An entry of
 * fileType that cannot be read as a string is logged and skipped. pageNum and pageSize keep 0 when
 * they are not given.
 */
package com.dorrobex.moduleFileScan.config;

import android.graphics.Bitmap;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All configurations are stored here.
 */
public class ResourcesConfig {
    public List<String> fileTypes;
    public String orderBy;
    public int pageNum = 0;
    public int pageSize = 0;
    public UZModuleContext uzModuleContext;
    private UZWidgetInfo widgetInfo;
    private Bitmap bgBitmap;

    public ResourcesConfig(UZModuleContext uzModuleContext, UZWidgetInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
        this.uzModuleContext = uzModuleContext;

        // 允许选择的文件类型
        JSONArray fileType = uzModuleContext.optJSONArray("fileType");
        // When fileType is absent or null, fileTypes stays null rather than an empty list.
        if (!uzModuleContext.isNull("fileType")) {
            fileTypes = new ArrayList<String>();
            for (int i = 0; i < fileType.length(); i++) {
                try {
                    fileTypes.add(fileType.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 排序方式
        String orderByParm = uzModuleContext.optString("orderBy", "desc");
        if (orderByParm != null) {
            // Only "asc" or "desc", in any case, is kept, and anything else (for example "size")
            // becomes "desc". FileScan appends this value straight into the SQL sort clause.
            if (orderByParm.equalsIgnoreCase("asc") || orderByParm.equalsIgnoreCase("desc")) {
                orderBy = orderByParm;
            } else {
                orderBy = "desc";
            }
        }
        // FileScan uses pageNum as a row offset, not as a page index. With pageNum 2 and pageSize
        // 10, two rows are skipped, not twenty.
        if (!uzModuleContext.isNull("pageNum")) {
            pageNum = uzModuleContext.optInt("pageNum");
        }
        // A pageSize of 0 or less turns paging off in FileScan.
        if (!uzModuleContext.isNull("pageSize")) {
            pageSize = uzModuleContext.optInt("pageSize");
        }

    }
}
