/*
 * Small static helpers for plain filesystem paths: an existence check, recursive emptying of a
 * directory, extension parsing and recursive collection of every regular file under a folder.
 */
package com.quadevia.tabridge.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaFile {

    public static boolean exists(String path){
        File f = new File(path);
        return f.exists();
    }

    public static boolean deleteFolder(String path) {
        // clearFolder empties a directory but leaves the directory itself in place.
        return clearFolder(path);
    }

    /**
     * A plain file is deleted directly. For a directory, each child directory is emptied first and
     * then each child is deleted. The return values of delete are not checked, so true only means
     * no exception was thrown.
     */
    public static boolean clearFolder(String path) {
        try {
            File file = new File(path);
            if (file.isFile()) {
                file.delete();
                return true;
            }

            File[] children = file.listFiles();
            if (children != null &&  children.length > 0) {
                for (File child: children) {
                    if (!child.isFile()) {
                        clearFolder(child.getPath());
                    }
                    child.delete();

                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the text after the last dot only if that dot lies after the last separator:
     * "a/b.tar.gz" gives "gz", "dir.v2/file" gives "", and "file." gives "".
     */
    public static String getExtension(String file) {
        String extension = "";

        int i = file.lastIndexOf('.');
        int p = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));

        if (i > p) {
            extension = file.substring(i+1);
        }
        return extension;
    }

    /**
     * Walks depth-first, appending only non-directories to the list. Results reach the caller only
     * through the list it passes in. Exceptions are logged and end the walk at that node.
     */
    public static void scanFolder(File file, List<File> files) {
        try {
            if(files == null) files = new ArrayList<>();

            if (file != null) {
                if (file.isDirectory()) {  // it is a folder...
                    Log.d("FILE_UTILS",file.getPath());
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            scanFolder(child, files);
                        }
                    }
                }else{  // it is a file...
                    files.add(file);
                    Log.d("FILE_UTILS",file.getPath());
                }
            } else {
                Log.d("FILE_UTILS","file is null");
            }
        }catch (Exception e){
            if(file != null){
                Log.d("FILE_UTILS","something went wrong with: "+file.toString());
            }
        }
    }

}
