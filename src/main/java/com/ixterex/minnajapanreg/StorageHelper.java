/*
 * Picks the folder for app files from a storage index that is saved in the "StorageOptions"
 * preferences, defaulting to 0. A positive index chooses the second entry of the app's external
 * files directories, but only when that volume is mounted. Otherwise, or when the index is 0, the
 * path comes from FileUtility.getExternalStoragePath.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.ixterex.utility.FileUtility;

import java.io.File;

public class StorageHelper {

    public static String STORAGE_OPTIONS = "StorageOptions";
    public static String STORAGE_OPTION_KEY = "StorageOptionKey";

    static public String getAppStoragePath(Context context) {

        int appStorageIndex = getAppStorageIndex(context);
        // Any positive index asks for the secondary volume; the default 0 goes straight to the
        // fallback.
        if(appStorageIndex > 0) {

            //Check if SD-Card available
            File[] paths = ContextCompat.getExternalFilesDirs(context, null);

            // Entry 0 of getExternalFilesDirs is primary external storage, so entry 1 is the first
            // secondary volume; entries can be null when a volume is unavailable.
            int index = 1;
            if(paths.length > index) {

                if (paths[index] != null) {

                    String state = Environment.getStorageState(paths[index]);

                    if (Environment.MEDIA_MOUNTED.equals(state)) {

                        // A trailing slash is added so callers can append a file name directly.
                        String storagePath = paths[index].getAbsolutePath() + "/";
                        return storagePath;
                    }
                }
            }
        }

        // Reached for index 0, for a missing or null second entry, and for any state other than
        // mounted.
        return FileUtility.getExternalStoragePath(context);
    }

    static public boolean isSecondaryStorageAvailable(Context context) {

        //Check if SD-Card available
        int index = 1;
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);
        // Only the MEDIA_MOUNTED state counts; a null entry, a shorter array, or states such as
        // read-only or removed all give false.
        if(paths.length > index) {

            if (paths[index] != null) {

                String state = Environment.getStorageState(paths[index]);

                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    return true;

                } else {

                    return false;
                }
            }
        }

        return false;
    }

    static public int getAppStorageIndex(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        int appStorageIndex = sharedPreferences.getInt(STORAGE_OPTION_KEY, 0);

        return appStorageIndex;
    }

    static public void setAppStorageIndex(Context context, int index) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt(STORAGE_OPTION_KEY, index);
        // commit writes synchronously, so the choice is on disk before this method returns.
        prefsEditor.commit();
    }
}
