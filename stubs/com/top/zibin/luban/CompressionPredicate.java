package com.top.zibin.luban;

/**
 * Replacement for the image compressor's filter: true when a path is to be compressed.
 */
public interface CompressionPredicate {

    boolean apply(String path);
}
