/*
 * Fills a list with one avatar-and-name row per user id string. getView parses each id to an int
 * and looks the user up through PLTUser.findUser. A found user gets its name and is passed to
 * fetchAvartarImage; an unknown user gets an empty name and no avatar update. fetchAvartarImage
 * shows a cached avatar at once, or a per-user default while an asynchronous load runs, and every
 * bitmap it shows is scaled to a size derived from the screen width and then rounded.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;

public class ChangeGroupHolderAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<String> mHolderList;

	public ChangeGroupHolderAdapter(Context mContext,
			ArrayList<String> mHolderList) {
		this.mContext = mContext;
		this.mHolderList = mHolderList;
	}

	@Override
	public int getCount() {
		return mHolderList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHolderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given, so values set for an earlier user stay until
		// overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.user_list_item,null);
		}
		NetworkImageView userAvatar = (NetworkImageView) convertView
				.findViewById(R.id.user_avatar);
		TextView userScreenName = (TextView) convertView
				.findViewById(R.id.user_screen_name);
		// Each entry must be a decimal integer string; Integer.parseInt throws
		// NumberFormatException otherwise.
		PLTUser user = PLTUser
				.findUser(Integer.parseInt(mHolderList.get(position)));
		if (user != null) {
			fetchAvartarImage(mContext, mHolderList.get(position),
					user.getAvatarUrl(), userAvatar);
			userScreenName.setText(user.getName());
		} else {
			// Clears the name left by a recycled row; the avatar view is not touched in this
			// branch.
			userScreenName.setText("");
		}
		return convertView;
	}

	private static void fetchAvartarImage(Context context, final String uid,
			final String avatarUrl, final NetworkImageView imageView) {
		// Records the requested URL on the view so the async callback below can tell whether the
		// row has since been rebound.
		imageView.setImageUrl(avatarUrl);
		WindowManager win = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final int screenWidth = win.getDefaultDisplay().getWidth();
		// Worked example: a 1080-pixel-wide display gives width (1080-20)/4-20 = 245 and height
		// 265-15 = 250.
		final int width = (screenWidth - 20) / 4 - 20;
		final int height = (screenWidth - 20) / 4 - 15;
		Bitmap cachedAvatar = TimelineUtils.cachedAvatar(avatarUrl, uid);
		if (cachedAvatar != null) {
			imageView.setImageBitmap(ImageUtil.getRoundedBitmap(
					ImageUtil.createScaleBitmap(width, height, cachedAvatar),
					14.0F));
		} else {
			Bitmap scaledBitmap = ImageUtil.createScaleBitmap(width, height,
					ImageUtil.getDefaultAvatar(Integer.valueOf(uid)));
			imageView.setImageBitmap(ImageUtil.getRoundedBitmap(scaledBitmap,
					14.0F));
			TimelineUtils.loadAvatarImage(avatarUrl, uid,
					new TimelineUtils.NetImageHandler() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							// A recycled view rebound to another user no longer carries this URL,
							// so it keeps its own image.
							if (avatarUrl.equals(imageView.getImageUrl())) {
								imageView
										.setImageBitmap(ImageUtil
												.getRoundedBitmap(ImageUtil
														.createScaleBitmap(
																width, height,
																bitmap), 14.0F));
							}
						}

						@Override
						public void onFailure(int statusCode) {
						}
					});
		}
	}

}
