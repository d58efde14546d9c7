package com.top.zibin.luban;

import java.io.File;

/**
 * Replacement for the image compressor's listener; index is the image's place in the loaded list.
 */
public interface OnCompressListener {

    void onStart();

    void onSuccess(int index, File file);

    void onError(int index, Throwable e);
}
