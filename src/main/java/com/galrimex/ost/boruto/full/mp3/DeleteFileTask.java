package com.galrimex.ost.boruto.full.mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the UI thread and reports the outcome on it. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false when the file does not exist or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This runs on the UI thread, so the callback may touch views.
        callback.onResult(result);
    }
}
