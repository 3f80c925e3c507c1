package com.ogury.analytics;

import android.content.Context;

import java.io.File;

/**
 * The spool's place: a folder under the app's files and a checkpoint in the named preferences.
 */
public class FileStorage {

    public static final String CHECKPOINT_KEY = "bytes";

    public File directory;
    public SpoolCheckpoint checkpoint;

    public FileStorage(Context context, String name, String folder, long defaultValue) {
        directory = new File(context.getFilesDir(), folder);
        checkpoint = new SpoolCheckpoint(context.getSharedPreferences(name, Context.MODE_PRIVATE), CHECKPOINT_KEY, defaultValue);
    }
}
