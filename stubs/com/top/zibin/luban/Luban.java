/*
 * Builder that queues each loaded path on one shared single-thread executor and posts onSuccess or
 * onError with its index to the main thread, after onStart.
 */
package com.top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the image compressor: each loaded image is compressed off the main thread to a
 * JPEG at the given quality in the target folder; a path the filter rejects, or a file of at most
 * ignoreBy KB, comes back unchanged. The listener is called on the main thread.
 */
public class Luban {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final List<String> mPaths = new ArrayList<>();
    private int mIgnoreBy = 100;
    private int mQuality = 80;
    private String mTargetDir;
    private CompressionPredicate mFilter;
    private OnCompressListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Luban() {
    }

    public static Luban with(Context context) {
        return new Luban();
    }

    public Luban load(List<String> paths) {
        mPaths.addAll(paths);
        return this;
    }

    public Luban ignoreBy(int kb) {
        mIgnoreBy = kb;
        return this;
    }

    public Luban quality(int quality) {
        mQuality = quality;
        return this;
    }

    public Luban setTargetDir(String dir) {
        mTargetDir = dir;
        return this;
    }

    public Luban filter(CompressionPredicate filter) {
        mFilter = filter;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        mListener = listener;
        return this;
    }

    public void launch() {
        mHandler.post(() -> mListener.onStart());
        for (int i = 0; i < mPaths.size(); i++) {
            final int index = i;
            final String path = mPaths.get(i);
            EXECUTOR.execute(() -> {
                try {
                    File file = compress(path, index);
                    mHandler.post(() -> mListener.onSuccess(index, file));
                } catch (Exception e) {
                    mHandler.post(() -> mListener.onError(index, e));
                }
            });
        }
    }

    private File compress(String path, int index) throws IOException {
        File source = new File(path);
        if ((mFilter != null && !mFilter.apply(path)) || source.length() <= (long) mIgnoreBy * 1024) {
            return source;
        }
        // Decodes at full size and only re-encodes at mQuality, whereas Luban first shrinks the
        // dimensions by a computed sample size.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        File target = new File(mTargetDir, System.currentTimeMillis() + "_" + index + ".jpg");
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, out);
        } finally {
            bitmap.recycle();
        }
        return target;
    }
}
