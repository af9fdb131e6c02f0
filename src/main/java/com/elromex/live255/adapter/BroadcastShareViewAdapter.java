/*
 * Backs a list of three share targets for one broadcast: Sina Weibo, a WeChat friend and WeChat
 * moments. Each row is a mutable BroadcastSharePerViewItem whose status picks the widget bindView
 * shows and the click listener it carries. Status starts from whether a local Weibo account and
 * session exist, or whether WeChat is installed and supports the API. Weibo bind and refresh
 * dialogs re-derive the status and listener in place. A Weibo share moves the row through sharing,
 * success or failure, and back to bound after two seconds. WeChat sharing runs synchronously and
 * leaves the row unchanged.
 */
package com.elromex.live255.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.share.WeiXinApi;
import com.elromex.live255.share.WeiboApi;
import com.elromex.live255.utils.AccountUtils;
import com.elromex.live255.utils.BindWeiboUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.File;
import java.util.ArrayList;

/**
 * Every row change is made by mutating an item in mBroadcastShareList and calling
 * notifyDataSetChanged, which makes getView rebind the rows.
 */
public class BroadcastShareViewAdapter extends BaseAdapter {

	static final String TAG = BroadcastShareViewAdapter.class.getSimpleName();

	private Context mContext;
	private PLTBroadcast mPLTBroadcast;
	private ArrayList<BroadcastSharePerViewItem> mBroadcastShareList;

	/**
	 * WeChat registration runs before initBroadcastShareList, which asks WeiXinApi whether WeChat
	 * is installed and supports the API.
	 */
	public BroadcastShareViewAdapter(Context c, PLTBroadcast broadcast) {
		WeiXinApi.instance().registerToWeiXin(AppContext.getContext());
		mContext = c;
		mPLTBroadcast = broadcast;
		initBroadcastShareList();
	}

	private void initBroadcastShareList() {
		// The order is fixed, so position 0 is Weibo, 1 is WeChat friend and 2 is moments,
		// matching the type constant values 0, 1 and 2.
		mBroadcastShareList = new ArrayList<BroadcastSharePerViewItem>();
		mBroadcastShareList.add(getBroadcastShareWeiBo());
		mBroadcastShareList.add(getBroadcastShareWeiXin());
		mBroadcastShareList.add(getBroadcastShareWeiXinGroup());
	}

	private BroadcastSharePerViewItem getBroadcastShareWeiBo() {

		// 0 is BROADCAST_SHARE_BIND_BEFORE. Example: an account exists but the session is invalid,
		// giving EXPIRED with the before-bind image and the click_to_refresh title.
		int status = 0;
		int type = BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO;
		int imageResId = R.drawable.broadcast_share_weibo_before_bind_button;
		int titleResId = R.string.click_to_bind;
		if (WeiboApi.existLocalWeiboAccount(mContext)) {
			boolean isValid = Weibo.getInstance().isSessionValid();
			if (true == isValid) {
				status = BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER;
				imageResId = R.drawable.broadcast_share_weibo_after_bind_button;
				titleResId = R.string.sina_weibo;
			} else {
				status = BroadcastShareStatus.BROADCAST_SHARE_EXPIRED;
				titleResId = R.string.click_to_refresh;
			}
		}
		BroadcastSharePerViewItem item = new BroadcastSharePerViewItem(type,
				imageResId, titleResId, R.color.color_87898c, status);
		// The listener depends on the status, so it is attached only after the status is final;
		// any later status change must attach a new listener.
		item.setViewClickListener(getViewClickListener(item));
		return item;
	}

	private BroadcastSharePerViewItem getBroadcastShareWeiXin() {

		int status = 0;
		int type = BroadcastShareType.BROADCAST_SHARE_TYPE_WEIXIN;
		int imageResId = R.drawable.broadcast_share_weixin_before_bind_button;
		int titleResId = R.string.weixin_share_friend;
		// If either check fails, the row stays BIND_BEFORE, and its click only shows a
		// not-installed toast.
		if (WeiXinApi.instance().isWeixinAppInstall() && WeiXinApi.instance().isWeixinAppSupportAPI()) {
			status = BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER;
			imageResId = R.drawable.broadcast_share_weixin_after_bind_button;
		}
		BroadcastSharePerViewItem item = new BroadcastSharePerViewItem(type,
				imageResId, titleResId, R.color.color_87898c, status);
		item.setViewClickListener(getViewClickListener(item));
		return item;
	}

	private BroadcastSharePerViewItem getBroadcastShareWeiXinGroup() {

		int status = 0;
		int type = BroadcastShareType.BROADCAST_SHARE_TYPE_CIRCLE_FRIEND;
		int imageResId = R.drawable.broadcast_share_circle_friend_before_bind_button;
		int titleResId = R.string.weixin_share_friend_circle;
		if (WeiXinApi.instance().isWeixinAppInstall() && WeiXinApi.instance().isWeixinAppSupportAPI()) {
			status = BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER;
			imageResId = R.drawable.broadcast_share_circle_friend_after_bind_button;
		}
		BroadcastSharePerViewItem item = new BroadcastSharePerViewItem(type,
				imageResId, titleResId, R.color.color_87898c, status);
		item.setViewClickListener(getViewClickListener(item));
		return item;
	}

	@Override
	public int getCount() {
		return mBroadcastShareList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBroadcastShareList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView is safe to reuse because bindView resets every widget before showing
	 * the one the status needs.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View shareView = convertView;
		if (shareView == null) {
			shareView = newView();
		}
		bindView(shareView, position);
		return shareView;
	}

	private View newView() {

		// The layout is inflated with no parent.
		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.broadcast_share_per_view, null);
		return convertView;
	}

	private void bindView(View convertView, final int position) {

		BroadcastSharePerViewItem item = (BroadcastSharePerViewItem) getItem(position);

		ImageButton buttonBindBefore = (ImageButton) convertView
				.findViewById(R.id.broadcast_share_before_bind_button);
		ImageButton buttonBindAfter = (ImageButton) convertView
				.findViewById(R.id.broadcast_share_after_bind_button);
		ImageButton buttonExpired = (ImageButton) convertView
				.findViewById(R.id.broadcast_share_refresh_button);
		ImageView shareIndicator = (ImageView) convertView
				.findViewById(R.id.broadcast_share_indicator_view);
		ImageView shareResult = (ImageView) convertView
				.findViewById(R.id.broadcast_share_result);
		TextView textViewTitle = (TextView) convertView
				.findViewById(R.id.broadcast_share_view_title);

		// A recycled view may still show the widget of another status, so all five are hidden
		// first.
		buttonBindBefore.setVisibility(View.GONE);
		buttonBindAfter.setVisibility(View.GONE);
		buttonExpired.setVisibility(View.GONE);
		shareIndicator.setVisibility(View.GONE);
		shareResult.setVisibility(View.GONE);

		textViewTitle.setText(item.getTextViewTitleResId());
		// The item holds a color resource id, so it is resolved to a color value here.
		textViewTitle.setTextColor(mContext.getResources().getColor(item.getTextColorResId()));

		// Exactly one widget is made visible per known status. An unknown status leaves the row
		// with only its title.
		switch (item.getStatus()) {
		case BroadcastShareStatus.BROADCAST_SHARE_BIND_BEFORE:

			buttonBindBefore.setVisibility(View.VISIBLE);
			buttonBindBefore.setImageResource(item.getImageViewResId());
			buttonBindBefore.setOnClickListener(item.getViewClickListener());
			break;
		
		case BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER:

			buttonBindAfter.setVisibility(View.VISIBLE);
			buttonBindAfter.setImageResource(item.getImageViewResId());
			buttonBindAfter.setOnClickListener(item.getViewClickListener());
			break;
			
		case BroadcastShareStatus.BROADCAST_SHARE_EXPIRED:

			buttonExpired.setVisibility(View.VISIBLE);
			buttonExpired.setImageResource(item.getImageViewResId());
			buttonExpired.setOnClickListener(item.getViewClickListener());
			break;
			
		// No click listener is attached here, so a row cannot be clicked while sharing. A new
		// looping spinner is built on every bind.
		case BroadcastShareStatus.BROADCAST_SHARE_SHARING:

			shareIndicator.setVisibility(View.VISIBLE);

			AnimationDrawable animationDrawable = getSharingAnimation();
			shareIndicator.setImageDrawable(animationDrawable);
			animationDrawable.start();
			break;
			
		// Success and failure share this branch; only the image, colour and title set in
		// onPostExecute differ.
		case BroadcastShareStatus.BROADCAST_SHARE_SUCCESS:
		case BroadcastShareStatus.BROADCAST_SHARE_FAILURE:
			shareResult.setVisibility(View.VISIBLE);
			shareResult.setImageResource(item.getImageViewResId());
			shareResult.setBackgroundResource(R.drawable.broadcast_sharing_background_image);

			// The Handler uses the looper of the thread calling getView. Each bind in these states
			// schedules its own revert after 2000 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshViewAfterShowShareResult(position);
				}
			}, 2000);
			break;

		default:
			break;
		}

	}

	/**
	 * Returns the row to the bound state with its type's normal image, title and grey text. The
	 * click listener is left as it is; it is still the bind-after listener, because shareWeiBo is
	 * only reached from that listener.
	 */
	private void refreshViewAfterShowShareResult(final int position) {

		BroadcastSharePerViewItem item = (BroadcastSharePerViewItem) getItem(position);
		item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER);
		item.setTextColorResId(R.color.color_87898c);

		if (item.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO) {
			item.setImageViewResId(R.drawable.broadcast_share_weibo_after_bind_button);
			item.setTextViewTitleResId(R.string.sina_weibo);
		} else if (item.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_CIRCLE_FRIEND) {
			item.setImageViewResId(R.drawable.broadcast_share_circle_friend_after_bind_button);
			item.setTextViewTitleResId(R.string.weixin_share_friend_circle);
		} else if (item.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_WEIXIN) {
			item.setImageViewResId(R.drawable.broadcast_share_weixin_after_bind_button);
			item.setTextViewTitleResId(R.string.weixin_share_friend);
		}

		notifyDataSetChanged();
	}

	/**
	 * Eight frames at 100 ms each make an 800 ms loop, repeated because one-shot is off.
	 */
	private AnimationDrawable getSharingAnimation() {

		AnimationDrawable animationDrawable = new AnimationDrawable();
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame01), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame02), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame03), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame04), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame05), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame06), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame07), 100);
		animationDrawable.addFrame(mContext.getResources().getDrawable(R.drawable.spinner_frame08), 100);
		animationDrawable.setOneShot(false);
		return animationDrawable;
	}

	/**
	 * Used only while a row is BIND_BEFORE. For Weibo it opens the bind dialog; for either WeChat
	 * row it means WeChat was unusable when the row was built, so it only shows a toast.
	 */
	private OnClickListener getBindBeforeViewClickListener(final BroadcastSharePerViewItem item) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (item.getShareType()) {
				case BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO:

					BindWeiboUtils.instance().showBindWeiboDialog(mContext,
							new BindWeiboUtils.UpdateWeiboInfo() {
								@Override
								public void updateWeiboInfo() {

									// The same three-way check as getBroadcastShareWeiBo: no
									// account gives BIND_BEFORE, an account with an invalid
									// session gives EXPIRED, and a valid session gives BIND_AFTER.
									if (WeiboApi.existLocalWeiboAccount(mContext)) {
										if (Weibo.getInstance().isSessionValid()) {
											item.setImageViewResId(R.drawable.broadcast_share_weibo_after_bind_button);
											item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER);
											item.setTextViewTitleResId(R.string.sina_weibo);
										} else {
											item.setImageViewResId(R.drawable.broadcast_share_weibo_before_bind_button);
											item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_EXPIRED);
											item.setTextViewTitleResId(R.string.click_to_refresh);
										}
									} else {
										item.setImageViewResId(R.drawable.broadcast_share_weibo_before_bind_button);
										item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_BIND_BEFORE);
										item.setTextViewTitleResId(R.string.click_to_bind);
									}

									// The old listener belongs to the old status, so a new one is
									// chosen for the new status before the redraw.
									item.setViewClickListener(getViewClickListener(item));
									notifyDataSetChanged();
								}
							});
					break;

				case BroadcastShareType.BROADCAST_SHARE_TYPE_WEIXIN:
				case BroadcastShareType.BROADCAST_SHARE_TYPE_CIRCLE_FRIEND:

					UIUtilities.showToast(mContext, mContext.getResources().getString(R.string.not_install_weixin));
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Returns null for a null item. Otherwise the click goes to the share action for the row's
	 * type.
	 */
	private OnClickListener getBindAfterViewClickListener(final BroadcastSharePerViewItem item) {
		return item == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (item.getShareType()) {
				case BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO:
					shareWeiBo(item);
					break;

				case BroadcastShareType.BROADCAST_SHARE_TYPE_WEIXIN:
					// false sends to a single WeChat friend and true to moments, passed on as the
					// isFriendGrounp flag of WeiXinApi.share.
					shareToWeiXin(false);
					break;

				case BroadcastShareType.BROADCAST_SHARE_TYPE_CIRCLE_FRIEND:
					shareToWeiXin(true);
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Only Weibo rows act on this click. The expired flag is read from the item at click time.
	 */
	private OnClickListener getRefreshViewClickListener(final BroadcastSharePerViewItem item) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (item.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO) {
					BindWeiboUtils.instance().showRefreshWeiboDialog(mContext, shareStatusIsExpired(item.getStatus()),
							new BindWeiboUtils.UpdateWeiboInfo() {
								@Override
								public void updateWeiboInfo() {

									// The dialog callback re-derives the row exactly as the bind
									// dialog does, so a refresh that fails can leave the row
									// EXPIRED or BIND_BEFORE.
									if (WeiboApi.existLocalWeiboAccount(mContext)) {
										if (Weibo.getInstance().isSessionValid()) {
											item.setImageViewResId(R.drawable.broadcast_share_weibo_after_bind_button);
											item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER);
											item.setTextViewTitleResId(R.string.sina_weibo);
										} else {
											item.setImageViewResId(R.drawable.broadcast_share_weibo_before_bind_button);
											item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_EXPIRED);
											item.setTextViewTitleResId(R.string.click_to_refresh);
										}
									} else {
										item.setImageViewResId(R.drawable.broadcast_share_weibo_before_bind_button);
										item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_BIND_BEFORE);
										item.setTextViewTitleResId(R.string.click_to_bind);
									}

									item.setViewClickListener(getViewClickListener(item));
									notifyDataSetChanged();
								}
							});
				}
			}
		};
	}

	/**
	 * Returns null for SHARING, SUCCESS and FAILURE. bindView attaches no listener in those states
	 * anyway.
	 */
	private OnClickListener getViewClickListener(final BroadcastSharePerViewItem item) {

		OnClickListener clickListener = null;
		if (item.getStatus() == BroadcastShareStatus.BROADCAST_SHARE_BIND_BEFORE) {
			clickListener = getBindBeforeViewClickListener(item);
		} else if (item.getStatus() == BroadcastShareStatus.BROADCAST_SHARE_BIND_AFTER) {
			clickListener = getBindAfterViewClickListener(item);
		} else if (item.getStatus() == BroadcastShareStatus.BROADCAST_SHARE_EXPIRED) {
			clickListener = getRefreshViewClickListener(item);
		}
		return clickListener;
	}

	/**
	 * Returns a boxed Boolean: true only for BROADCAST_SHARE_EXPIRED.
	 */
	private Boolean shareStatusIsExpired(int status) {
		return status == BroadcastShareStatus.BROADCAST_SHARE_EXPIRED ? true : false;
	}

	/**
	 * Three outcomes: with no local account a warning dialog points to settings; with a valid
	 * session and valid credentials the share starts; otherwise a toast reports the expired token
	 * and the row is unchanged.
	 */
	private void shareWeiBo(BroadcastSharePerViewItem item) {

		if (!WeiboApi.existLocalWeiboAccount(mContext)) {
			Dialog dlg = new AlertDialog.Builder(mContext)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.warning)
					.setMessage(R.string.bind_weibo_in_setting)
					.setPositiveButton(R.string.ok, null).create();
			dlg.show();
		} else if (Weibo.getInstance().isSessionValid()
				&& (AccountUtils.validateCredentials(mContext))) {

			// The row is switched to SHARING and redrawn before the task starts, so the spinner
			// shows while the upload runs.
			item.setStatus(BroadcastShareStatus.BROADCAST_SHARE_SHARING);
			item.setTextViewTitleResId(R.string.is_sharing);
			item.setTextColorResId(R.color.color_87898c);
			item.setImageViewResId(R.drawable.loading_spinner);
			notifyDataSetChanged();

			new BroadcastSharing(item).execute();
		} else {
			UIUtilities.showToast(mContext, mContext.getString(R.string.weibo_accessToken_expired));
		}
	}

	/**
	 * Picks the "my video" text when the stored user id equals the broadcast owner's object id,
	 * and the "other video" text otherwise. The stored id must parse as an integer, or
	 * Integer.valueOf throws.
	 */
	private String shareToWeiboContent() {

		String videoTitle = mPLTBroadcast.getTitle();
		String content = mContext.getString(R.string.share_other_video_weibo_text);
		if (Integer.valueOf(UserPreference.getUserId(mContext)).intValue() == mPLTBroadcast.getOwner().getObjectId()) {
			content = mContext.getString(R.string.share_my_video_weibo_text);
		}

		String shareMsg;
		// With no title the message is content + ": " + link, because format with "%s" returns its
		// single argument as it is. With the title "Sunset" it becomes left marker + "Sunset" +
		// right marker + " " + content + ": " + link.
		if (TextUtils.isEmpty(videoTitle)) {
			shareMsg = String.format("%s", content + ": " + mPLTBroadcast.getLink());
		} else {
			shareMsg = mContext.getResources().getString(R.string.weibo_share_title_left) + videoTitle
					+ mContext.getResources().getString(R.string.weibo_share_title_right)
					+ " " + content + ": " + mPLTBroadcast.getLink();
		}
		return shareMsg;
	}

	/**
	 * Posts the Weibo message off the UI thread and turns the outcome into a SUCCESS or FAILURE
	 * row state in onPostExecute.
	 */
	class BroadcastSharing extends AsyncTask<Void, Void, Boolean> {

		private BroadcastSharePerViewItem mItem;

		public BroadcastSharing(BroadcastSharePerViewItem item) {
			mItem = item;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns true unless WeiboApi throws WeiboException, which is logged with its status code
		 * and gives false. Other exceptions are not caught here.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
				Boolean b = true;

				String shareMsg = shareToWeiboContent();
				// The thumbnail's cache path comes from its URL and cache key. If a file exists
				// there it is uploaded with the text; otherwise a text-only update is posted.
				String thumbnail = TimelineUtils.cachedImageFullPath(
						mPLTBroadcast.getThumbnailUrl(),
						mPLTBroadcast.getImageCacheKey());
				if (new File(thumbnail).exists()) {

					if (mItem.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO) {
						WeiboApi.upload(mContext, Weibo.getInstance(), "", thumbnail, shareMsg, "", "");
					}
				} else {

					if (mItem.getShareType() == BroadcastShareType.BROADCAST_SHARE_TYPE_WEIBO) {
						WeiboApi.update(mContext, Weibo.getInstance(), "", shareMsg, "", "");
					}
				}

				return b;
			} catch (WeiboException e) {
				Log.d(TAG, "share error: " + e.getStatusCode());
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * Runs on the UI thread. The redraw makes bindView show the result image and schedule the
		 * revert to the bound state two seconds later.
		 */
		protected void onPostExecute(final Boolean result) {

			if (result == false) {
				mItem.setStatus(BroadcastShareStatus.BROADCAST_SHARE_FAILURE);
				mItem.setImageViewResId(R.drawable.broadcast_share_failure);
				mItem.setTextColorResId(R.color.color_e16b61a10);
				mItem.setTextViewTitleResId(R.string.weibo_share_failed);
			} else {
				mItem.setStatus(BroadcastShareStatus.BROADCAST_SHARE_SUCCESS);
				mItem.setImageViewResId(R.drawable.broadcast_share_success);
				mItem.setTextColorResId(R.color.color_4b8ff9a10);
				mItem.setTextViewTitleResId(R.string.send_sucess);
			}

			notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Share target ids. They equal the row positions set in initBroadcastShareList, and the COUNT
	 * value equals the number of targets before it.
	 */
	public static final class BroadcastShareType {
		public static final int BROADCAST_SHARE_TYPE_WEIBO = 0x00;
		public static final int BROADCAST_SHARE_TYPE_WEIXIN = 0x01;
		public static final int BROADCAST_SHARE_TYPE_CIRCLE_FRIEND = 0x02;
		public static final int BROADCAST_SHARE_TYPE_COUNT = 0x03;
	}

	/**
	 * Row states: BIND_BEFORE, BIND_AFTER and EXPIRED take clicks, while SHARING, SUCCESS and
	 * FAILURE are transient display states driven by BroadcastSharing. COUNT equals the number of
	 * states before it.
	 */
	public static final class BroadcastShareStatus {
		public static final int BROADCAST_SHARE_BIND_BEFORE = 0x00;
		public static final int BROADCAST_SHARE_BIND_AFTER = 0x01;
		public static final int BROADCAST_SHARE_EXPIRED = 0x02;
		public static final int BROADCAST_SHARE_SHARING = 0x03;
		public static final int BROADCAST_SHARE_SUCCESS = 0x04;
		public static final int BROADCAST_SHARE_FAILURE = 0x05;
		public static final int BROADCAST_SHARE_COUNT = 0x06;
	}

	/**
	 * Mutable per-row state that bindView reads on each redraw. It holds resource ids, not
	 * resolved drawables, strings or colours.
	 */
	public static final class BroadcastSharePerViewItem {

		private int mShareType;
		/**
		 * The same field serves as the button image, the spinner id during sharing and the success
		 * or failure image, depending on the status.
		 */
		private int mImageViewResId;
		private int mTextViewTitleId;
		private int mTextColorResId;
		private int mStatus;
		/**
		 * This is not set by the constructor; every creator sets it afterwards through
		 * getViewClickListener so that it matches the status.
		 */
		private OnClickListener mClickListener;

		public BroadcastSharePerViewItem(int type, int imageResId,
				int titleResId, int colorResId, int status) {

			mShareType = type;

			mImageViewResId = imageResId;

			mTextViewTitleId = titleResId;

			mTextColorResId = colorResId;

			mStatus = status;
		}

		public OnClickListener getViewClickListener() {
			return mClickListener;
		}

		public void setViewClickListener(OnClickListener listener) {
			mClickListener = listener;
		}

		public int getShareType() {
			return mShareType;
		}

		public void setImageViewResId(int id) {
			mImageViewResId = id;
		}

		public int getImageViewResId() {
			return mImageViewResId;
		}

		public void setTextViewTitleResId(int id) {
			mTextViewTitleId = id;
		}

		public int getTextViewTitleResId() {
			return mTextViewTitleId;
		}

		public void setTextColorResId(int id) {
			mTextColorResId = id;
		}

		public int getTextColorResId() {
			return mTextColorResId;
		}

		public void setStatus(int status) {
			mStatus = status;
		}

		public int getStatus() {
			return mStatus;
		}
	}

	/**
	 * Registration is repeated before each share. The cached thumbnail is used if present and a
	 * bundled default bitmap otherwise, and an empty title is replaced by a fixed string.
	 */
	private void shareToWeiXin(boolean isFriendGrounp) {

		WeiXinApi.instance().registerToWeiXin(mContext);
		Bitmap bitmap = TimelineUtils.cachedImage(
				mPLTBroadcast.getThumbnailUrl(), mPLTBroadcast.getImageCacheKey());
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_thumbnail);
		}

		String title = mPLTBroadcast.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = mContext.getResources().getString(R.string.video_detail_share_weixin_title);
		}
		// The result is only logged. The row's status is never changed, so WeChat rows show no
		// spinner or result image.
		boolean result = WeiXinApi.instance().share(title, shareToWeiXinContent(),
				mPLTBroadcast.getLink(), bitmap, isFriendGrounp);
		Log.v(TAG, "share weixin result = " + result);
	}

	/**
	 * The same owner check as shareToWeiboContent, but the message is only the chosen text, ": "
	 * and the link, with no title markers; the title goes in the separate WeChat title field.
	 */
	private String shareToWeiXinContent() {

		String shareMsg;
		if (Integer.valueOf(UserPreference.getUserId(mContext)).intValue() == mPLTBroadcast.getOwner().getObjectId()) {
			shareMsg = String.format(
					"%s",
					mContext.getString(R.string.share_my_video_weibo_text)
							+ ": " + mPLTBroadcast.getLink());
		} else {
			shareMsg = String.format(
					"%s",
					mContext.getString(R.string.share_other_video_weibo_text)
							+ ": " + mPLTBroadcast.getLink());
		}
		return shareMsg;
	}
}
