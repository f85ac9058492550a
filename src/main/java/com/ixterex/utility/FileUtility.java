/*
 * Static helpers over java.io.File for the app's external content folder and for deleting and
 * renaming paths. Other helpers split a path string into folder, base name and extension at its
 * last '/' and '.'.
 */
package com.ixterex.utility;

import android.content.Context;

import java.io.File;

public class FileUtility {
    public static String getExternalStoragePath(Context context) {

        if (context == null) return null;
        String externalDirectoryPath = new File(context.getExternalFilesDir(null), "content").getPath() + "/";

        // It may not exist yet. Just create it.
        new File(externalDirectoryPath).mkdir();

        File directory = new File (externalDirectoryPath);
        // The result of mkdir is not checked; the folder counts as ready only if it now exists as
        // a directory, otherwise null is returned.
        if (directory.exists() && directory.isDirectory()) {
            return externalDirectoryPath;
        }

        return null;
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean isDirectoryExist(String path) {
        return isFileExist(path);
    }

    /**
     * Works depth-first, removing children before their folder, since File.delete needs an empty
     * directory; a path that is not a directory is left alone.
     */
    public static void deleteDirectory(String path) {
        File file = new File(path) ;
        if(file.isDirectory()){
            String[] entries = file.list();
            for(int i = 0; i < entries.length; i++){
                File entry = new File(file, entries[i]);

                if(entry.isDirectory()){
                    deleteDirectory(entry.getAbsolutePath());
                }else{
                    entry.delete();
                }
            }

            file.delete();
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) return false;
        return file.delete();
    }

    public static boolean renameFile(String src, String dst){
        File srcFile = new File(src);
        File dstFile = new File(dst);
        return srcFile.renameTo(dstFile);
    }

    public static String getExtension(String fileNameWithPath) {
        // "a/b.txt" gives "txt"; with no dot, lastIndexOf returns -1 and the whole string comes
        // back.
        return fileNameWithPath.substring(fileNameWithPath.lastIndexOf(".") + 1);
    }

    public static String getPureFilename(String fileNameWithPath){
        int start = fileNameWithPath.lastIndexOf("/") + 1;
        int end = fileNameWithPath.lastIndexOf(".");
        // This handles a dot that sits before the last slash: in "a.b/c", end is 1 and start is 4,
        // so the name runs to the end and gives "c".
        if (end < start) end = fileNameWithPath.length();
        return fileNameWithPath.substring(start, end);
    }

    public static String getPath(String fileNameWithPath){
        // "dir/sub/f.txt" gives "dir/sub"; a path without '/' makes substring(0, -1) throw.
        return fileNameWithPath.substring(0, fileNameWithPath.lastIndexOf("/"));
    }
}
