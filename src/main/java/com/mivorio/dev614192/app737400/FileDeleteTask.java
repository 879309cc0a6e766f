/*
 * Deletes one file off the main thread and then reports whether File.delete succeeded back on the
 * main thread. The callback must not be null.
 */
package com.mivorio.dev614192.app737400;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path; the callback gets the result on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is absent or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback gets AsyncTask's onPostExecute, which runs on the main thread.
        callback.onDeleteResult(success);
    }
}
