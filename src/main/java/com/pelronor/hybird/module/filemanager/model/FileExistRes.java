/*
 * Result of a file existence check, holding exist, directory and realpath; toString writes them
 * out as a JSON object.
 */
package com.pelronor.hybird.module.filemanager.model;

import org.json.JSONObject;

/**
 *	判断文件是否存在的返回对象
 */
public class FileExistRes {
    boolean exist;
    boolean directory;
    String realpath;

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getRealpath() {
        return realpath;
    }

    public void setRealpath(String realpath) {
        this.realpath = realpath;
    }

    @Override
    public String toString() {
        // The JSON is built by hand: the booleans are written as literals, and realpath goes
        // through JSONObject.quote, which escapes it and writes an empty string for null.
        return "{\"exist\":"+exist+",\"directory\":"+directory+",\"realpath\":"+JSONObject.quote(realpath)+"}";
    }
}
