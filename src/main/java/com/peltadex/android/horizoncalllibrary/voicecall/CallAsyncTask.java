/*
 * Runs tasks on the shared thread pool instead of the serial default, so several can run at once.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. start hands the caller's array to doInBackground as it is,
 * and publishProgress hands its array to onProgressUpdate on the UI thread.
 */
public abstract class CallAsyncTask extends AsyncTask<Object, Object, Object> {

    public void start(Object... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Empty, so a subclass that doesn't override it does nothing after doInBackground.
     */
    @Override
    protected void onPostExecute(Object result) {
    }

    /** publishProgress for the task's helpers in this package. */
    void progress(Object... values) {
        publishProgress(values);
    }
}
