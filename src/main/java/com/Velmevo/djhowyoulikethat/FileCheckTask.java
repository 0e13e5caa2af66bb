package com.Velmevo.djhowyoulikethat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given, off the main thread, and tells the callback whether
 * the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface FileCheckCallback {
        void onResult(boolean deleted);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // True also when the file was already absent. False only when it is still there.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no callback, the delete still runs.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
