/*
 * Exposes the device's image library to a web-view script layer through three jsmethod_ entry
 * points: album listing, paged photo listing with cached thumbnails, and a lookup that turns a
 * photo id into its content URI. Album and photo listing both check the read-media permission
 * first and report failures through sendError as a JSON object holding a code string. Photo
 * listing reads one page of rows from MediaStore on the calling thread, then hands them to a
 * shared three-thread pool that builds or reuses JPEG thumbnails in the app cache. A separate
 * waiting thread collects those results and delivers them on the main thread. Album listing also
 * starts a background check that empties the thumbnail directory once it grows past 200 MiB.
 */
package com.cynelor.photopicker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoAlbumModule extends UZModule {

    /**
     * Edge length in pixels of the square thumbnail asked for on API 29 and up; older versions get
     * the platform's micro thumbnail size instead.
     */
    private static final int THUMBNAIL_SIZE = 250;
    /**
     * JPEG quality, on the 0 to 100 scale, used when writing cached thumbnails.
     */
    private static final int THUMBNAIL_QUALITY = 70;
    /**
     * Upper bound on the pageSize accepted by jsmethod_getPhotos; larger values are rejected, not
     * clamped.
     */
    private static final int MAX_PAGE_SIZE = 100;
    private static final int THREAD_POOL_SIZE = 3;

    /**
     * Shared by every getPhotos call on this module instance, so at most three thumbnails are
     * built at once and later requests queue behind earlier ones.
     */
    private ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    /**
     * Bound to the main looper so results gathered on the waiting thread reach moduleContext on
     * the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public PhotoAlbumModule(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * Builds one entry per image bucket with its image count, counting on the client side by
     * walking every qualifying image row rather than by a grouped query.
     */
    public void jsmethod_getAlbums(UZModuleContext moduleContext) {
        // Started before the permission check, so the cache check runs on every call, even one
        // that then fails.
        checkAndClearCache();

        if (!hasPhotoPermission()) {
            showNoPermissionToast();
            sendError(moduleContext, "NO_PERMISSION");
            return;
        }

        Cursor cursor = null;
        try {
            JSONArray albums = new JSONArray();
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = {
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };

            // Rows with no recorded width or height are left out, the same filter
            // jsmethod_getPhotos uses, so album counts agree with the photos that can be listed.
            String selection = MediaStore.Images.Media.WIDTH + " > 0 AND " +
                              MediaStore.Images.Media.HEIGHT + " > 0";
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            cursor = getContext().getContentResolver().query(uri, projection, selection, null, sortOrder);
            if (cursor != null) {
                // Insertion order is kept and rows arrive newest first, so the album holding the
                // most recently added image comes first; rows from buckets A, B, A give A with
                // count 2, then B with count 1.
                Map<String, JSONObject> albumMap = new LinkedHashMap<String, JSONObject>();
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    String albumId = cursor.getString(idColumn);
                    String albumName = cursor.getString(nameColumn);

                    if (albumMap.containsKey(albumId)) {
                        JSONObject albumObj = albumMap.get(albumId);
                        int count = albumObj.getInt("count");
                        albumObj.put("count", count + 1);
                    } else {
                        JSONObject albumObj = new JSONObject();
                        albumObj.put("albumId", albumId);
                        // A null bucket name is reported as Unknown, while the bucket id is passed
                        // through as given.
                        albumObj.put("albumName", albumName != null ? albumName : "Unknown");
                        albumObj.put("count", 1);
                        albumMap.put(albumId, albumObj);
                    }
                }

                for (JSONObject albumObj : albumMap.values()) {
                    albums.put(albumObj);
                }
            }

            JSONObject ret = new JSONObject();
            ret.put("albums", albums);
            moduleContext.success(ret, true);

        } catch (SecurityException e) {
            e.printStackTrace();
            sendError(moduleContext, "NO_PERMISSION");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            sendError(moduleContext, "INVALID_PARAM");
        } catch (Exception e) {
            e.printStackTrace();
            sendError(moduleContext, "UNKNOWN_ERROR");
        } finally {
            // The cursor is closed on success and on every error path, since each catch only sends
            // an error code.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns one page of photos, newest first, optionally limited to one album; the reply is sent
     * later from generateThumbnailsAsync, not from this method.
     */
    public void jsmethod_getPhotos(final UZModuleContext moduleContext) {
        if (!hasPhotoPermission()) {
            showNoPermissionToast();
            sendError(moduleContext, "NO_PERMISSION");
            return;
        }

        // An absent or empty albumId lists images from all buckets; page defaults to 1 and
        // pageSize to 50.
        String albumId = moduleContext.optString("albumId");
        int page = moduleContext.optInt("page", 1);
        int pageSize = moduleContext.optInt("pageSize", 50);

        // For example pageSize 0 or 101 fails here with INVALID_PARAM before any query runs.
        if (page < 1 || pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            sendError(moduleContext, "INVALID_PARAM");
            return;
        }

        String selection = MediaStore.Images.Media.WIDTH + " > 0 AND " +
                          MediaStore.Images.Media.HEIGHT + " > 0";
        String[] selectionArgs = null;

        if (albumId != null && !albumId.isEmpty()) {
            selection += " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[]{albumId};
        }

        // Worked case: page 3 with pageSize 50 gives offset 100 and limit 51, so rows 101 to 151
        // of the sorted result are asked for.
        final int offset = (page - 1) * pageSize;
        // One extra row is fetched to tell whether another page exists
        final int limit = pageSize + 1;

        Cursor cursor = null;
        try {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DATE_ADDED
            };

            ContentResolver resolver = getContext().getContentResolver();
            final List<PhotoInfo> photoInfoList = new ArrayList<PhotoInfo>();
            // Becomes true only when the extra row beyond pageSize is actually returned.
            boolean hasMore = false;

            // On API 30 and up, paging goes through query-argument keys, which the media provider
            // reads from then on. Older versions append LIMIT and OFFSET to the sort-order string,
            // which only works because the provider places that string at the end of its SQL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    new String[]{MediaStore.Images.Media.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);

                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, queryArgs, null);
            } else {
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC" +
                                  " LIMIT " + limit + " OFFSET " + offset;
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
            }

            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

                int count = 0;
                while (cursor.moveToNext()) {
                    // With limit 51 and pageSize 50, the 51st row lands here: it sets hasMore and
                    // is not added, so a page holds at most pageSize items.
                    if (count >= pageSize) {
                        hasMore = true;
                        break;
                    }

                    PhotoInfo info = new PhotoInfo();
                    info.id = cursor.getLong(idColumn);
                    info.width = cursor.getInt(widthColumn);
                    info.height = cursor.getInt(heightColumn);
                    info.timestamp = cursor.getLong(dateColumn);
                    // Built from the row id, so thumbnail loading and the reply use the same URI.
                    info.contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, info.id);
                    photoInfoList.add(info);
                    count++;
                }
            }

            // Every value the tasks need has been copied into PhotoInfo, so finally can close the
            // cursor as soon as this call returns.
            generateThumbnailsAsync(photoInfoList, hasMore, moduleContext);

        } catch (SecurityException e) {
            e.printStackTrace();
            sendError(moduleContext, "NO_PERMISSION");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            sendError(moduleContext, "INVALID_PARAM");
        } catch (Exception e) {
            e.printStackTrace();
            sendError(moduleContext, "UNKNOWN_ERROR");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Answers at once with the content URI for a numeric photo id, status success and progress
     * 1.0; no image data is read or copied.
     */
    public void jsmethod_downloadPhotos(UZModuleContext moduleContext) {
        String id = moduleContext.optString("id");

        if (id == null || id.isEmpty()) {
            sendError(moduleContext, "INVALID_PARAM");
            return;
        }

        try {
            // A non-numeric id such as abc throws NumberFormatException and yields INVALID_PARAM;
            // the id is not checked against MediaStore.
            long photoId = Long.parseLong(id);
            Uri contentUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);

            JSONObject ret = new JSONObject();
            ret.put("id", id);
            ret.put("uri", contentUri.toString());
            ret.put("status", "success");
            ret.put("progress", 1.0);

            moduleContext.success(ret, true);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            sendError(moduleContext, "INVALID_PARAM");
        } catch (Exception e) {
            e.printStackTrace();
            sendError(moduleContext, "UNKNOWN_ERROR");
        }
    }

    /**
     * Fans thumbnail work out to the pool, one task per photo, and uses a latch sized to the list
     * to learn when every task has ended, whether it succeeded or not.
     */
    private void generateThumbnailsAsync(final List<PhotoInfo> photoInfoList,
                                        final boolean hasMore,
                                        final UZModuleContext moduleContext) {
        final List<JSONObject> photosList = Collections.synchronizedList(new ArrayList<JSONObject>());
        // With an empty list the count is zero, so await returns at once and an empty photos array
        // is sent.
        final CountDownLatch latch = new CountDownLatch(photoInfoList.size());

        for (int i = 0; i < photoInfoList.size(); i++) {
            final PhotoInfo info = photoInfoList.get(i);
            thumbnailExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String thumbnailPath = getThumbnailPath(info.id, info.contentUri);
                        JSONObject photoObj = new JSONObject();
                        photoObj.put("id", String.valueOf(info.id));
                        photoObj.put("uri", info.contentUri.toString());
                        photoObj.put("thumbnailUri", thumbnailPath.startsWith("content:") ? thumbnailPath : "file://" + thumbnailPath);
                        photoObj.put("width", info.width);
                        photoObj.put("height", info.height);
                        photoObj.put("timestamp", info.timestamp);
                        // The synchronized wrapper is needed because up to three pool threads add
                        // here concurrently.
                        photosList.add(photoObj);
                    } catch (Exception e) {
                        // A failed photo is left out of the reply rather than failing the whole
                        // page.
                        e.printStackTrace();
                    } finally {
                        // Counting down in finally keeps the waiting thread from blocking forever
                        // when a task throws.
                        latch.countDown();
                    }
                }
            });
        }

        // A plain thread does the waiting, so no pool thread is tied up by it and the caller's
        // thread returns right away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();

                    // Restore the query order, since thumbnails finish in any order
                    final JSONArray photosArray = new JSONArray();
                    for (PhotoInfo info : photoInfoList) {
                        for (JSONObject photoObj : photosList) {
                            // Matching is by id string; photos whose task failed have no match and
                            // are skipped, so the array can be shorter than the page.
                            if (photoObj.optString("id").equals(String.valueOf(info.id))) {
                                photosArray.put(photoObj);
                                break;
                            }
                        }
                    }

                    // hasMore reflects the query result, not how many thumbnails succeeded.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("photos", photosArray);
                                ret.put("hasMore", hasMore);
                                moduleContext.success(ret, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendError(moduleContext, "UNKNOWN_ERROR");
                            }
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendError(moduleContext, "UNKNOWN_ERROR");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * API 33 and up check the image-only media permission; earlier versions check storage read
     * access.
     */
    private boolean hasPhotoPermission() {
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void showNoPermissionToast() {
        Toast.makeText(getContext(), "请先授权相册访问权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a JSON object holding only the code and passes that same object as both error
     * arguments to moduleContext.
     */
    private void sendError(UZModuleContext moduleContext, String code) {
        JSONObject errObj = new JSONObject();
        try {
            errObj.put("code", code);
        } catch (Exception ignored) {}
        moduleContext.error(errObj, errObj, false);
    }

    /**
     * Returns the absolute path of a cached JPEG named by photo id, creating it on first request;
     * an existing file is reused without checking whether the image has changed since.
     */
    private String getThumbnailPath(long photoId, Uri imageUri) {
        // The result of mkdirs is not checked; if the directory is still missing, opening the
        // output file throws, the IOException branch runs and the content URI is returned.
        File cacheDir = new File(getContext().getCacheDir(), "thumbnails");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        File thumbnailFile = new File(cacheDir, "thumb_" + photoId + ".jpg");
        if (thumbnailFile.exists()) {
            return thumbnailFile.getAbsolutePath();
        }

        Bitmap thumbnail = null;
        try {
            // API 29 and up ask the resolver for a 250 by 250 thumbnail; older versions read the
            // legacy thumbnail store's micro size by photo id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnail = getContext().getContentResolver().loadThumbnail(imageUri,
                    new Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), null);
            } else {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    getContext().getContentResolver(), photoId,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }

            if (thumbnail != null) {
                FileOutputStream fos = new FileOutputStream(thumbnailFile);
                try {
                    // A false return from compress becomes an IOException so the same cleanup path
                    // deletes the partial file.
                    if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, fos)) {
                        throw new IOException("compress failed");
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
                return thumbnailFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is not kept as the cached thumbnail.
            thumbnailFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap is released after its bytes have been written, on success and on failure
            // alike.
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }

        // Fall back to the original image when no thumbnail could be made
        return imageUri.toString();
    }

    /**
     * Runs on its own thread so walking the cache never delays the album query.
     */
    private void checkAndClearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheDir = new File(getContext().getCacheDir(), "thumbnails");
                    // 200 * 1024 * 1024 is 209,715,200 bytes; past that every thumbnail file is
                    // deleted at once rather than trimming the oldest, and later requests rebuild
                    // thumbnails on demand.
                    if (getFolderSize(cacheDir) > 200 * 1024 * 1024) {
                        deleteFolder(cacheDir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sums file lengths recursively; a missing or unreadable folder adds 0 because listFiles then
     * returns null.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        try {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        size += getFolderSize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Deletes every file under the folder, descending into subfolders; the folders themselves are
     * left in place.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Snapshot of one cursor row, so thumbnail tasks can run after the cursor is closed; timestamp
     * holds DATE_ADDED as stored, in seconds.
     */
    private static class PhotoInfo {
        long id;
        Uri contentUri;
        int width;
        int height;
        long timestamp;
    }
}
