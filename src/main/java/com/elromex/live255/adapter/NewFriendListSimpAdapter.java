/*
 * Turns a list of per-user maps into "new friend" rows, each with an avatar, an account-id line, a
 * name and an add control. The add control shows one of four states: add button, spinner, success
 * image or disabled failure button. The constructor installs a view binder that SimpleAdapter runs
 * during super.getView. getView then runs after it, wires the add click to the delegate, and
 * resets avatar and add-state visibility from the same row map.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ContactAddButton;
import com.elromex.live255.widget.NetworkImageView;

import java.util.List;
import java.util.Map;

public class NewFriendListSimpAdapter extends SimpleAdapter {
	/**
	 * The same list SimpleAdapter binds from; getView indexes it by position and the avatar binder
	 * scans it, so row order must match the display order.
	 */
	private List<? extends Map<String, ?>> mData;
	/**
	 * May be null; a click then changes nothing on the row.
	 */
	private AddButtonClickDelegate mDelegate;
	
	public interface AddButtonClickDelegate {
		public void clickButton(String contactId, int position);
	}
	
	/**
	 * Keys every row map is read with; ContactId values are cast to String and parsed with
	 * Integer.valueOf, so a non-decimal id throws NumberFormatException while binding.
	 */
	public final class NewFriendListInfo {
		
		public final static String ScreenName = "user_screenName";
		public final static String ContactId = "user_id";
		public final static String Avatar = "user_avatar"; 
		public final static String Added = "user_added";
	};
	
	/**
	 * Values stored under the Added key; they are matched exactly with equals, and any other
	 * string leaves the add control's children as they were in the binder.
	 */
	public final class AddNewFriendToList {
		public final static String ADD_FRIEND_TO_LIST_NO_ADD = "AddFriendToListNoAdd";
		public final static String ADD_FRIEND_TO_LIST_DOING = "AddFriendToListDoing";
		public final static String ADD_FRIEND_TO_LIST_SUCCESS = "AddFriendToListSuccess";
		public final static String ADD_FRIEND_TO_LIST_FAILURE = "AddFriendToListFailure";
	};

	public NewFriendListSimpAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, AddButtonClickDelegate delegate) {
		super(context, data, resource, from, to);
		mData = data;
		mDelegate = delegate;
		
		// Returning true marks the view as handled; the default branch returns false so
		// SimpleAdapter binds other mapped views itself. textRepresentation is the value's
		// toString, or an empty string for a null value.
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				
				switch (view.getId()) {

				case R.id.newFriendViewAvatarImageView: {
					NetworkImageView iv = (NetworkImageView) view;

					if (!TextUtils.isEmpty(textRepresentation)) {

						String avatarUrl = textRepresentation;
						String userId = null;

						// The binder receives only the URL, so the user id is recovered from the
						// first row whose avatar equals it; two rows sharing one URL both get the
						// first row's id.
						for (Map<String, ?> map : mData) {

							String avatar = (String) map
									.get(NewFriendListInfo.Avatar);
							
							if (!TextUtils.isEmpty(avatar)
									&& avatar.equals(avatarUrl)) {
								userId = (String) map.get(NewFriendListInfo.ContactId);
								break;
							}							
						}

						if (userId != null) {

							iv.setImageUrl(textRepresentation);

							iv.setImageResource(ImageUtil
									.getDefaultAvatarImageResId(Integer
											.valueOf(userId)));
							
							TimelineUtils.setAvatarImageView(Integer.valueOf(userId),
									avatarUrl, iv);
						}
					}
					
				}
					break;

				case R.id.newFriendViewIdTextView: {

					((TextView) view).setText(context
							.getString(R.string.yuncai_account_number)
							+ " "
							+ textRepresentation);
				}

					break;

				case R.id.newFriendViewScreenNameTextView: {

					((TextView) view).setText(textRepresentation);
				}

					break;
					
				// The row's root view is mapped to the Added value, so the state string picks
				// which child shows. NO_ADD restores the add text and enables the button, while
				// FAILURE shows it disabled with the failure text. An empty string from a null
				// value matches none.
				case R.id.newFriendComponentView: {
					if (textRepresentation.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_NO_ADD)) {
						view.findViewById(R.id.addNewFriendAnimation).setVisibility(View.GONE);
						view.findViewById(R.id.addNewFriendSuccess).setVisibility(View.GONE);
						ContactAddButton button =  (ContactAddButton) view.findViewById(R.id.newFriendViewAddButton);
						button.setText(R.string.user_contact_add_as_friend);
						button.setVisibility(View.VISIBLE);
						button.setEnabled(true);
					} else if (textRepresentation.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_DOING)) {
						view.findViewById(R.id.newFriendViewAddButton).setVisibility(View.GONE);
						view.findViewById(R.id.addNewFriendSuccess).setVisibility(View.GONE);
						((ProgressBar) view.findViewById(R.id.addNewFriendAnimation)).setVisibility(View.VISIBLE);
					} else if (textRepresentation.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_SUCCESS)) {
						view.findViewById(R.id.addNewFriendAnimation).setVisibility(View.GONE);
						view.findViewById(R.id.newFriendViewAddButton).setVisibility(View.GONE);
						view.findViewById(R.id.addNewFriendSuccess).setVisibility(View.VISIBLE);
					} else if (textRepresentation.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_FAILURE)) {
						view.findViewById(R.id.addNewFriendAnimation).setVisibility(View.GONE);
						view.findViewById(R.id.addNewFriendSuccess).setVisibility(View.GONE);
						Button button =  (Button) view.findViewById(R.id.newFriendViewAddButton);
						button.setVisibility(View.VISIBLE);
						button.setText(R.string.add_new_friend_failure);
						button.setEnabled(false);
					}
				}
					break;
				default:
					return false;
				}

				return true;
			}
		});
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Must run first: it creates or reuses the row and runs the binder, and the visibility set
		// below then overrides the binder's choice for the add control.
		View v = super.getView(position, convertView, parent);
		
		Map<String, ?> map = mData.get(position);
		
		final String contactId;		
		contactId = (String) map.get(NewFriendListInfo.ContactId);	

		final ProgressBar progress = (ProgressBar) v.findViewById(R.id.addNewFriendAnimation);
		final ContactAddButton addButton = (ContactAddButton) v.findViewById(R.id.newFriendViewAddButton);
		final ImageView imageView = (ImageView) v.findViewById(R.id.addNewFriendSuccess);

		// The handler reads these fields at click time, so the delegate gets the id and position
		// written by the latest getView for this button.
		addButton.mContactId = contactId;
		addButton.mPosition = position;
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mDelegate != null) {
					mDelegate.clickButton(addButton.mContactId, addButton.mPosition);
					
					// Switches to the spinner immediately without touching the row map; a later
					// redraw picks the state from the Added value again.
					addButton.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
				}
			}
		});

		// This reads the avatar under NewFriendListInfo.Avatar, the same key the binder uses.
		String avatarUrl = (String) map.get(NewFriendListInfo.Avatar);
		// On a cache miss the per-user default drawable is shown; a hit leaves the image view as
		// the binder set it.
		Bitmap bitmap = TimelineUtils.cachedAvatar(
				avatarUrl, contactId);

		if (bitmap == null) {
			
			NetworkImageView networkImageView = (NetworkImageView) v.findViewById(R.id.newFriendViewAvatarImageView);
			networkImageView.setImageResource(ImageUtil
					.getDefaultAvatarImageResId(Integer
							.valueOf(contactId)));
		}
				
		// Only DOING and SUCCESS are matched here; any other value, null included, shows the
		// button without changing its text or enabled state.
		String added = (String) map.get(NewFriendListInfo.Added);
		
		if (added != null && added.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_DOING)) {
			
			progress.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
		} else if (added != null && added.equals(AddNewFriendToList.ADD_FRIEND_TO_LIST_SUCCESS)) {
			
			progress.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		} else {
			
			progress.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
}
