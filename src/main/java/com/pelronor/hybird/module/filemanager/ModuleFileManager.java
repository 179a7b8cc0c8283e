/*
 * Each public method reads its JSON params through string(), which checks a key. file() turns that
 * key into a File, and existing() additionally requires that the file exists. Most methods answer
 * "true" or "false" as text. The recursive delete and copy helpers serve rmdir, remove, copy and
 * move.
 */
package com.pelronor.hybird.module.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.pelronor.bcpcs.util.HashUtils;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.filemanager.model.FileExistRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 文件管理模块（由 MD_ModuleFileManager 分发）。参数为 JSON：path（相对路径在应用的 files 目录下），
 * copy / move 另有 dest，rename 另有 name，write 另有 content、append。
 * 无法完成时抛出异常，由 MDWebview 把原因作为 error 回调页面。
 */
public class ModuleFileManager extends MDModule {

    public ModuleFileManager(Context context, MDWebview webview) {
        super(context, webview);
    }

    public String createDir(String params, String callbackId) {
        File dir = file(params, "path");
        // A path that is already a directory counts as success. False means the path is a plain
        // file or mkdirs failed.
        return String.valueOf(dir.isDirectory() || dir.mkdirs());
    }

    public String rmdir(String params, String callbackId) {
        File dir = file(params, "path");
        // Short-circuits to false without deleting anything when the path is not a directory, so
        // rmdir never removes a plain file.
        return String.valueOf(dir.isDirectory() && delete(dir));
    }

    public String createFile(String params, String callbackId) {
        File f = file(params, "path");
        try {
            // Missing parent directories are made first. createNewFile returns false, not an
            // error, when the file already exists.
            f.getParentFile().mkdirs();
            return String.valueOf(f.createNewFile());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String remove(String params, String callbackId) {
        File f = file(params, "path");
        // Works on files and directories alike; a directory is emptied recursively before it is
        // deleted.
        return String.valueOf(f.exists() && delete(f));
    }

    public String copy(String params, String callbackId) {
        File src = existing(params);
        File dest = file(params, "dest");
        try {
            // Refuses a dest equal to or inside the source, which would otherwise copy a directory
            // into itself endlessly. A separator is appended to both paths so that a sibling with
            // a longer name passes: /x/a to /x/a/b is refused, while /x/a to /x/ab is allowed.
            if ((dest.getCanonicalPath() + File.separator).startsWith(src.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("dest is path or lies inside it: " + dest.getAbsolutePath());
            }
            // Existing files at dest are overwritten, and a directory is merged into an existing
            // dest tree.
            copy(src, dest);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return "true";
    }

    public String move(String params, String callbackId) {
        File src = existing(params);
        File dest = file(params, "dest");
        // A rename is tried first. If it fails, for example across file systems, the source is
        // copied (with the same inside-the-source check) and then deleted, and the answer is
        // whether that delete succeeded.
        if (src.renameTo(dest)) {
            return "true";
        }
        copy(params, callbackId);
        return String.valueOf(delete(src));
    }

    public String rename(String params, String callbackId) {
        File f = existing(params);
        // The new name is resolved against the file's current parent directory.
        return String.valueOf(f.renameTo(new File(f.getParentFile(), string(params, "name"))));
    }

    public String ls(String params, String callbackId) {
        // listFiles returns null for a plain file, which yields "[]". Entries appear in listFiles
        // order.
        File[] files = existing(params).listFiles();
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; files != null && i < files.length; i++) {
                list.put(new JSONObject().put("name", files[i].getName()).put("directory", files[i].isDirectory()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return list.toString();
    }

    public String open(String params, String callbackId) {
        File f = existing(params);
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
        return "true";
    }

    public String read(String params, String callbackId) {
        try {
            // The whole file is read into memory and decoded as UTF-8; readAll closes the stream.
            return new String(MDModlueUtil.readAll(new FileInputStream(existing(params))), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String write(String params, String callbackId) {
        File f = file(params, "path");
        try {
            JSONObject p = new JSONObject(params);
            f.getParentFile().mkdirs();
            // append true adds to the end; otherwise the file is truncated. A missing content
            // writes an empty string, so write can also create or empty a file.
            OutputStream out = new FileOutputStream(f, p.optBoolean("append", false));
            out.write(p.optString("content").getBytes("UTF-8"));
            out.close();
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return "true";
    }

    public String exist(String params, String callbackId) {
        File f = file(params, "path");
        FileExistRes res = new FileExistRes();
        // Does not throw for a missing path; a directory reports both exist and directory as true.
        // The page receives FileExistRes's toString.
        res.setExist(f.exists());
        res.setDirectory(f.isDirectory());
        res.setRealpath(f.getAbsolutePath());
        return res.toString();
    }

    public String getMD5(String params, String callbackId) {
        try {
            // The file is read fully into memory before it is hashed.
            byte[] digest = MessageDigest.getInstance("MD5").digest(MDModlueUtil.readAll(new FileInputStream(existing(params))));
            return HashUtils.toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public String getAttribute(String params, String callbackId) {
        File f = existing(params);
        try {
            // size is the length in bytes and lastModified is milliseconds since the epoch, both
            // as java.io.File reports them.
            return new JSONObject().put("name", f.getName()).put("realpath", f.getAbsolutePath())
                    .put("directory", f.isDirectory()).put("size", f.length())
                    .put("lastModified", f.lastModified()).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private String string(String params, String key) {
        try {
            // Null or malformed params, a missing key and an empty value all become
            // IllegalArgumentException with a "params:" prefix.
            String value = new JSONObject(params).getString(key);
            if (value.isEmpty()) {
                throw new JSONException(key + " is empty");
            }
            return value;
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("params: " + e.getMessage(), e);
        }
    }

    /** 相对路径取应用 files 目录下的文件 */
    private File file(String params, String key) {
        String path = string(params, key);
        // For example, a.txt gives <filesDir>/a.txt, while /sdcard/a.txt is used unchanged.
        return path.startsWith("/") ? new File(path) : new File(mContext.getFilesDir(), path);
    }

    private File existing(String params) {
        File f = file(params, "path");
        if (!f.exists()) {
            throw new IllegalArgumentException("no such file: " + f.getAbsolutePath());
        }
        return f;
    }

    private static boolean delete(File f) {
        // Children go first because File.delete fails on a non-empty directory. Child results are
        // ignored, so the return value only says whether f itself was removed.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        return f.delete();
    }

    private static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            for (File child : src.listFiles()) {
                copy(child, new File(dest, child.getName()));
            }
            return;
        }
        // Parent directories are made first, then the file is copied whole through memory.
        dest.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(dest);
        out.write(MDModlueUtil.readAll(new FileInputStream(src)));
        out.close();
    }
}
