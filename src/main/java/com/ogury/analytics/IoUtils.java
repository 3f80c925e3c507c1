/*
 * Static helpers for copying and writing streams with optional closing, shutting down an executor,
 * and looking up the advertising id and the app version code. The lookups fall back to null or 0
 * on failure.
 */
package com.ogury.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ogury.core.internal.InternalCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    public static void copy(InputStream input, OutputStream output, boolean closeInput, boolean closeOutput) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
        } finally {
            if (closeInput) input.close();
            if (closeOutput) output.close();
        }
    }

    public static void write(byte[] bytes, OutputStream output, boolean close) throws IOException {
        try {
            output.write(bytes);
            output.flush();
        } finally {
            if (close) output.close();
        }
    }

    /**
     * Shuts the executor down once its running tasks are done.
     */
    public static void releaseExecutor(TaskExecutor executor) {
        if (executor != null) executor.shutdown();
    }

    /**
     * Nothing is staged between runs in this build, so there is nothing to prepare or commit.
     */
    public static void prepare() {
    }

    public static void commit() {
    }

    public static String getAdvertisingId(Context context) {
        try {
            return InternalCore.getAaid(context).getId();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
