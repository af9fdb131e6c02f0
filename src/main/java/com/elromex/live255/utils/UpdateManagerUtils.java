package com.elromex.live255.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.elromex.live255.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * New-version prompt: asks whether to download the new package, downloads it with a progress
 * dialog (layout update_progress) into the app's storage directory and hands it to the package
 * installer.
 */
public class UpdateManagerUtils {
	static final String TAG = UpdateManagerUtils.class.getSimpleName();

	private static final String APK_FILE_NAME = "update.apk";

	private Context mContext;
	private Dialog mDownloadDialog;
	private ProgressBar mProgressBar;
	/**
	 * Set when the user cancels the download; the download task checks it between chunks.
	 */
	private volatile boolean mCancelled = false;

	public UpdateManagerUtils(Context context) {
		mContext = context;
	}

	/**
	 * Shows the new version's title and description; "download" starts the download of url, and
	 * cancel leaves everything as it is.
	 */
	public void checkUpdateInfo(String title, String desc, final String url) {
		Dialog dlg = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(desc)
				.setPositiveButton(R.string.download_new_version,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDownloadDialog(url);
							}
						})
				.setNegativeButton(R.string.cancel, null)
				.create();
		dlg.show();
	}

	private void showDownloadDialog(String url) {
		// Without an address there is nothing to download.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		View v = LayoutInflater.from(mContext).inflate(R.layout.update_progress, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		// Reset so a download started after a cancelled one is not stopped at once.
		mCancelled = false;
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.update_version_download_progress)
				.setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only sets the flag. The task stops after its current read and
						// then returns false.
						mCancelled = true;
					}
				})
				.create();
		// Not cancelable, so Back cannot hide the dialog while the download goes on with the flag
		// unset.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();

		// A fixed name, so each download overwrites the package from the last one.
		File apkFile = new File(StorageUtils.getRootDirectory(mContext), APK_FILE_NAME);
		new DownloadApkTask(apkFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because mContext need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Downloads the url into the file and reports progress in percent; the result is true only
	 * when the whole body was written and the user did not cancel.
	 */
	private class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
		private File mApkFile;

		DownloadApkTask(File apkFile) {
			mApkFile = apkFile;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HttpURLConnection connection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				File dir = mApkFile.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}

				connection = (HttpURLConnection) new URL(params[0]).openConnection();
				connection.connect();
				// Any reply other than 200 counts as failure; then no file is written and nothing
				// is installed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}

				int length = connection.getContentLength();
				is = connection.getInputStream();
				fos = new FileOutputStream(mApkFile);

				int count = 0;
				int lastPercent = -1;
				byte[] buf = new byte[8192];
				int read;
				while (!mCancelled && (read = is.read(buf)) != -1) {
					fos.write(buf, 0, read);
					count += read;
					// An unknown length (-1) leaves the bar where it is until the end.
					if (length > 0) {
						// The long product avoids int overflow past about 21 MB. For example,
						// 5,000,000 of 20,000,000 bytes gives 25.
						int percent = (int) (count * 100L / length);
						// Publishes only when the percent changes, at most 101 times.
						if (percent != lastPercent) {
							lastPercent = percent;
							publishProgress(percent);
						}
					}
				}
				// A cancelled download returns false, so the partial file is never installed.
				return !mCancelled;
			} catch (IOException e) {
				Log.d(TAG, "download failed: " + e.getMessage());
				return false;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, where the bar may be touched.
			mProgressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The cancel button may already have closed the dialog.
			if (mDownloadDialog.isShowing()) {
				mDownloadDialog.dismiss();
			}
			if (result) {
				installApk(mApkFile);
			}
		}
	}
}
