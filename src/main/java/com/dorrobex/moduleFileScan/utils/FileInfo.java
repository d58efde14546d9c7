package com.dorrobex.moduleFileScan.utils;

/**
 * One file as the script sees it: JsonHelper turns each getter declared here into a key.
 */
public class FileInfo {
    private String name;
    private String fileType;
    private String path;
    private long size;
    private long dateAdded;

    public FileInfo(String name, String fileType, String path, long size) {
        this.name = name;
        this.fileType = fileType;
        this.path = path;
        this.size = size;
    }

    /**
     * dateAdded is the media store's DATE_ADDED, in epoch seconds.
     */
    public FileInfo(String name, String fileType, String path, long size, long dateAdded) {
        this(name, fileType, path, size);
        this.dateAdded = dateAdded;
    }

    public String getName() {
        return name;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDateAdded() {
        return dateAdded;
    }
}
