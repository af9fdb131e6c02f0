/*
 * Runs a delegate's network work in an AsyncTask bracketed by a progress dialog. The delegate can
 * supply the dialog, produce the JSON result off the main thread, and receive result and dialog at
 * the end. Without a delegate the task only shows and then cancels a default dialog. SNSAsyncTask
 * is an inner class, so it is created through the lazily built singleton, as in
 * SNSUtils.instance().new SNSAsyncTask(...).
 */
package com.elromex.live255.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elromex.live255.R;

import org.json.JSONObject;

public class SNSUtils {

    static final String TAG = "ImportContactUtils";

    private static SNSUtils mInstance = null;

    public interface SNSAsyncTaskDelegate {

        public ProgressDialog asynTaskBegin();

        public JSONObject asyncTaskDoInBackground();

        public void asyncTaskFinished(JSONObject result, ProgressDialog loadingDialog);

    }

    public class SNSAsyncTask extends AsyncTask<String, Void, JSONObject> {

        private Context mContext;

        private SNSAsyncTaskDelegate mDelegate;

        private ProgressDialog mLoadingDialog;

        public SNSAsyncTask(Context context, SNSAsyncTaskDelegate delegate) {
            this.mContext = context;
            this.mDelegate = delegate;
        }

        @Override
        protected void onPreExecute() {

            if (mDelegate != null) {
                // The delegate's dialog, which may be null, is passed back to it in
                // asyncTaskFinished.
                mLoadingDialog = mDelegate.asynTaskBegin();
            } else {
                // Without a delegate, this shows an indeterminate dialog that the user cannot
                // cancel.
                mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.access_network)+"...", true, false);
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject ob = null;
            if (mDelegate != null) {
                // The execute() parameters are ignored, and with no delegate the result is null.
                ob = mDelegate.asyncTaskDoInBackground();
            }
            return ob;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mDelegate != null) {
                // With a delegate, dismissing the dialog is the delegate's job.
                mDelegate.asyncTaskFinished(result, mLoadingDialog);
            } else {
                mLoadingDialog.cancel();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SNSUtils instance() {
        if (mInstance == null) {
            mInstance = new SNSUtils();
        }
        return mInstance;
    }

}
