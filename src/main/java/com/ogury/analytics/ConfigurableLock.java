package com.ogury.analytics;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Makes the spool folder ready before a write; one folder is made at a time.
 */
public class ConfigurableLock {

    public interface OnLockAcquired {
        void onLockAcquired();
    }

    public static class AcquireTask extends ExecutableTask<Void, Void, Void> {

        public File directory;
        public OnLockAcquired callback;

        public AcquireTask(File directory, OnLockAcquired callback) {
            this.directory = directory;
            this.callback = callback;
        }

        @Override
        public Void compute(Void... params) {
            synchronized (ConfigurableLock.class) {
                try {
                    FileUtils.ensureDirectoryExists(directory);
                } catch (FileNotFoundException e) {
                    // The file open that follows fails and reports it.
                }
            }
            return null;
        }

        @Override
        public void onResult(Void result) {
            if (callback != null) callback.onLockAcquired();
        }
    }
}
