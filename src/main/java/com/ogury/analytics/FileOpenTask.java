/*
 * Opens a FileOutputStream in compute and hands it to the callback in onResult, with append
 * choosing between appending and truncating. If the file cannot be opened, stream stays null and
 * the callback receives null, which StreamWriteCallback treats as a failed item.
 */
package com.ogury.analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileOpenTask extends ExecutableTask
{
    public interface OpenCallback
    {
        void onOpened(FileOutputStream output);
    }

    public boolean          append;
    public File             file;
    public FileOutputStream stream;
    public OpenCallback     callback;

    public FileOpenTask(File path, boolean appendToFile, OpenCallback cb)
    {
        this.file = path;
        this.append = appendToFile;
        this.callback = cb;
    }

    @Override
    public Object compute(Object[] params)
    {
        try
        {
            stream = new FileOutputStream(file, append);
        }
        catch(FileNotFoundException e) { }

        return null;
    }

    @Override
    public void onResult(Object result)
    {
        if(callback != null) callback.onOpened(stream);
    }
}
