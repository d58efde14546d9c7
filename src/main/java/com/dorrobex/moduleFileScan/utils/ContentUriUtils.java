/*
 * Resolves a Uri to a FileInfo holding the file name, the lowercased extension, the path and the
 * size, or returns null when no existing file is found. getFilePath chooses by scheme and API
 * level. A file Uri is read directly, and a content Uri before API 19 is read through its DATA
 * column. A later document Uri is handled by its provider authority: external-storage ids map to a
 * path, downloads ids to the public downloads table, and media ids to the MediaStore table for
 * their type. Anything else is copied into the app's files directory. getDataColumn and
 * getFilePathForN are the two lookups the branches fall back to, and the authority tests and
 * isNumeric only steer the choice.
 */
package com.dorrobex.moduleFileScan.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ContentUriUtils {

    /**
     * 文件地址
     */
    public static FileInfo getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                // The extension without its dot, lowercased, as in the content branches: "/a/b.JPG"
                // gives "jpg".
                String fileType = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1).toLowerCase();
                return new FileInfo(file.getName(), fileType, uri.getPath(), file.length());
            } else {
                return null;
            }
        } else if ("content".equals(uri.getScheme()) && Build.VERSION.SDK_INT < 19) {
            // Asks the provider for its DATA column, which holds the file path, and uses only the
            // first row.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (column_index > -1) {
                        String pathString = cursor.getString(column_index);
                        cursor.close();
                        File file = new File(pathString);
                        if (file.exists()) {
                            String fileType = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1).toLowerCase();
                            return new FileInfo(file.getName(), fileType, pathString, file.length());
                        } else {
                            return null;
                        }
                    }
                }
                // This is reached when there is no row or no column. When a row is found, the
                // cursor is closed above before returning.
                cursor.close();
            }
            return null;
        } else if ("content".equals(uri.getScheme()) && Build.VERSION.SDK_INT >= 19) {
            //如果是document类型的Uri,则通过document id来处理
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                //如果是media类型的Uri,则通过普通方式处理
                if (ContentUriUtils.isMediaSystem(uri)) {
                    // A Uri under the "media" authority already names one MediaStore row, so it is
                    // queried as it stands, with no selection.
                    return getDataColumn(context, uri, null, null);
                }
                // A plain content Uri from any other provider has no readable path, so its bytes
                // are copied into a local file.
                return getFilePathForN(context, uri);
            } else {
                if (ContentUriUtils.isExternalStorageDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A document id such as "primary:Download/a.pdf" gives the type "primary" and
                    // the path external storage + "/Download/a.pdf". Volumes other than primary
                    // fall through to the final null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        String path = Environment.getExternalStorageDirectory() + "/" + split[1];
                        File file = new File(path);
                        if (file.exists()) {
                            String fileType = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1).toLowerCase();
                            return new FileInfo(file.getName(), fileType, path, file.length());
                        }
                    }
                }
                //如果是downloads类型的Uri,就只是拿到id而已
                else if (ContentUriUtils.isDownloadsDocument(uri)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    if (id.startsWith("raw:")) {
                        // 将“raw:”剔除
                        String path = id.replaceFirst("raw:", "");
                        File file = new File(path);
                        if (file.exists()) {
                            String fileType = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase();
                            return new FileInfo(file.getName(), fileType, file.getAbsolutePath(), file.length());
                        }
                        // "raw:" followed by digits is a plain id; a missing file's path resolves
                        // to nothing.
                        if (ContentUriUtils.isNumeric(path)) {
                            id = path;
                        } else {
                            return null;
                        }
                    }
                    // An id such as "msf:123" keeps only its digits, "123".
                    if (!ContentUriUtils.isNumeric(id)) {
                        id = id.replaceAll("\\D+", "");
                    }
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumn(context, contentUri, null, null);
                }
                //如果是MediaProvider类型的Uri
                else if (ContentUriUtils.isMediaDocument(uri)) {
                    //通过":"分割.
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A media document id such as "image:31" gives the type "image" and the row id
                    // "31".
                    String[] split = docId.split(":");
                    String type = split[0];  //得到类型

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        // Any type other than image, video or audio is looked up in the generic
                        // Files table.
                        contentUri = MediaStore.Files.getContentUri("external");
                    }
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{
                            split[1]
                    };
                    FileInfo fileInfo = getDataColumn(context, contentUri, selection, selectionArgs);
                    // getDataColumn returns null both when no row is found and when the file is
                    // missing, so either case falls back to copying the content.
                    if (fileInfo == null) {
                        return getFilePathForN(context, uri);
                    } else {
                        File file = new File(fileInfo.getPath());
                        if (file.exists()) {
                            String fileType = fileInfo.getPath().substring(fileInfo.getPath().lastIndexOf(".") + 1).toLowerCase();
                            return new FileInfo(file.getName(), fileType, fileInfo.getPath(), file.length());
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
        // This is reached for other schemes, non-primary storage volumes, unrecognised document
        // authorities and primary paths that do not exist.
        return null;
    }

    /**
     * document 获取文件地址
     *
     * @param context 上下文
     * @param uri     content 路径
     */
    private static FileInfo getDataColumn(Context context, Uri uri, String selection,
                                          String[] selectionArgs) {
        // Reads the first row's DATA path and returns null when the query yields nothing or the
        // file is missing. Exceptions, such as a missing column from getColumnIndexOrThrow, are
        // logged and also give null, and the finally block closes the cursor on every path.
        Cursor cursor = null;
        final String column = MediaStore.Files.FileColumns.DATA;
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                String pathString = cursor.getString(index);
                File file = new File(pathString);
                if (file.exists()) {
                    String fileType = pathString.substring(pathString.lastIndexOf(".") + 1).toLowerCase();
                    return new FileInfo(file.getName(), fileType, pathString, file.length());
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * 将content内容复制到应用私有目录,返回复制后的文件信息
     *
     * @param mContext ctx上下文
     * @param uri      uri路径
     * @return 文件信息
     */
    private static FileInfo getFilePathForN(Context mContext, Uri uri) {
        // The cursor and streams are closed on every path, errors included.
        try (Cursor returnCursor = mContext.getContentResolver().query(uri, null, null, null, null);
             InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
            // If the query or the stream comes back null, a call here or in the read loop throws.
            // The catch below turns that into null.
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int read = 0;
            int maxBufferSize = 1 * 1024;

            final byte[] buffers = new byte[maxBufferSize];
            // Reads the whole content into memory in 1 KiB chunks before anything is written to
            // disk.
            while ((read = inputStream.read(buffers, 0, maxBufferSize)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            outputStream.flush();
            // Closing a ByteArrayOutputStream has no effect, so writeTo below still sees all the
            // bytes.
            outputStream.close();

            // Wrapping the display name in File and calling getName drops any directory parts, so
            // "../x/a.pdf" becomes "a.pdf".
            String fileName = new File(returnCursor.getString(nameIndex)).getName();

            File filesDir = mContext.getFilesDir();
            File file = new File(filesDir, fileName);
            // The target must lie strictly inside the files directory. A name of ".." or an empty
            // name resolves to the directory itself or its parent and is refused with null.
            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                return null;
            }

            // An existing file with the same name is overwritten.
            try (FileOutputStream bf = new FileOutputStream(file)) {
                outputStream.writeTo(bf);
            }
            if (file.exists()) {
                String pathString = file.getAbsolutePath();
                String fileType = pathString.substring(pathString.lastIndexOf(".") + 1).toLowerCase();
                return new FileInfo(fileName, fileType, pathString, file.length());
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static Boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static Boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static Boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static Boolean isMediaSystem(Uri uri) {
        return "media".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    public static Boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static Boolean isHuaWeiUri(Uri uri) {
        return "com.huawei.hidisk.fileprovider".equals(uri.getAuthority());
    }


    /**
     * 判断字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        // Accepts "0" or a positive integer without leading zeros, after trimming. "007", "-5" and
        // "1.5" are rejected, and null or blank input returns false.
        Pattern pattern = Pattern.compile("^[1-9]\\d*$");      // 输入数字的正则表达式
        if (str == null || "".equals(str.trim()))
            return false;
        String newStr = str.trim();
        if ("0".equals(newStr)) {
            return true;
        }
        return pattern.matcher(newStr).matches();
    }
}
