/*
 * Posts a Weibo status with an optional local image in the background, showing a blocking progress
 * dialog until the upload ends and a toast if it failed.
 */
package com.elromex.live255.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.elromex.live255.R;
import com.elromex.live255.share.WeiboApi;
import com.elromex.live255.utils.UIUtilities;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.File;

public class ShareWeiboStatusTask extends BaseCallbackTask<Boolean> {

	private static final String TAG = ShareWeiboStatusTask.class
			.getSimpleName();

	private String mStatus;
	private String mImage;
	private ProgressDialog mLoadingDialog;

	public ShareWeiboStatusTask(Context context, String status, String image) {
		super(context);
		mStatus = status;
		mImage = image;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate and cannot be cancelled, and AsyncTask runs this before
		// doInBackground, so onPostExecute has a dialog to dismiss.
		mLoadingDialog = ProgressDialog.show(mContext, "",
				mContext.getString(R.string.weibo_sharing), true, false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String thumbnail = mImage;
			// A path with no existing file is sent as an empty thumbnail string; mImage must not
			// be null, since the File constructor rejects null.
			if (!new File(thumbnail).exists()) {
				thumbnail = "";
			}
			WeiboApi.upload(mContext, Weibo.getInstance(), "", thumbnail,
					mStatus, "", "");
		} catch (WeiboException e) {
			Log.d(TAG, "weibo error: " + e.getStatusCode());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Replaces the base delivery: no callback is invoked here, only a toast when the upload
		// failed.
		mLoadingDialog.cancel();
		if (!result) {
			UIUtilities.showToast(mContext,
					mContext.getString(R.string.weibo_share_failed));
		}
	}

}
