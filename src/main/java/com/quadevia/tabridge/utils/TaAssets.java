/*
 * Copies an asset file, or a whole asset directory tree, out of the app's assets into a folder on
 * the filesystem under the same relative path. copyFileOrDir recurses through the asset listing,
 * creating each directory before its children, and leaves each file to copyFile.
 */
package com.quadevia.tabridge.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaAssets {
    public static void copyFileOrDir(Context context, String path, String baseFolder) throws Exception {
        AssetManager assetManager = context.getAssets();
        String assets[] = assetManager.list(path);
        // An empty listing is taken to mean the path is a file.
        if (assets.length == 0) {
            copyFile(context, path,  baseFolder);
        } else {
            File dir = new File(baseFolder + "/" + path);
            if (!dir.exists())
                dir.mkdir();
            for (int i = 0; i < assets.length; ++i) {
                copyFileOrDir(context, path + "/" + assets[i], baseFolder );
            }
        }
    }

    /**
     * Copies in 1 KB chunks to baseFolder plus the same relative name. A failure while opening or
     * copying is held until both streams are closed and is then rethrown, while errors during
     * close are only printed.
     */
    private static void copyFile(Context context, String filename, String baseFolder) throws Exception {
        Exception exception = null;
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            String newFileName = baseFolder + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            exception = e;
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null){
                try {
                    out.flush();
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if(exception != null){
            throw exception;
        }
    }
}
