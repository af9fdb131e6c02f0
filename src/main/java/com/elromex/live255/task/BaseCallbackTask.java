/*
 * Base AsyncTask that computes a result off the UI thread and hands it to an optional callback on
 * the UI thread; subclasses override doInBackground and set mCallback.
 */
package com.elromex.live255.task;

import android.content.Context;
import android.os.AsyncTask;

public class BaseCallbackTask<T> extends AsyncTask<Void, Void, T> {

    protected Context mContext;
    protected TaskCallback mCallback;

    public BaseCallbackTask(Context context) {
        mContext = context;
    }

    @Override
    protected T doInBackground(Void... arg0) {
    	return null;
    }

    @Override
    protected void onPostExecute(T result) {
        // Skips delivery when the activity is finishing, so the callback never touches a closing
        // screen.
        if (mCallback != null && !mCallback.isActivityFinishing()) {
            mCallback.onResult(result);
        }
    }

    public interface TaskCallback {
        /**
         * Receives the task result; only called while the activity is not finishing.
         */
        public <T> Void onResult(T object);

        public boolean isActivityFinishing();
    }
}
