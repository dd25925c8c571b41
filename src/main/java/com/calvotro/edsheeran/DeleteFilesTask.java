package com.calvotro.edsheeran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; success only if every file was deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
