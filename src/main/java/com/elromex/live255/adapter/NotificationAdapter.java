/*
 * Shows notifications as rows with the sender's avatar, name, message, relative time and a
 * thumbnail chosen by the attached broadcast's type. getView inflates a row through newView only
 * when no recycled view is given. bindView then fills the row through the Holder kept in its tag.
 * The add, remove and clear methods edit the inherited object list and call notifyDataSetChanged
 * so the list redraws.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTNotification;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;

import java.util.List;

public class NotificationAdapter extends EnhancedArrayAdapter {

	public NotificationAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(mContext, position, parent);
		}

		bindView(convertView, mContext, position);
		
		return convertView;
	}
	
	@Override
	protected void bindView(View v, Context context, int position) {
		PLTNotification notification = (PLTNotification)getItem(position);
		
		// The cast holds only for rows made by newView, which sets this tag.
		NotificationAdapter.Holder holder = (NotificationAdapter.Holder)v.getTag();
		TimelineUtils.setAvatarImageView(notification.getUser().getObjectId(), notification.getUser().getAvatarUrl(), holder.avatarView);
		
		holder.userLabel.setText(notification.getUser().getName());
		holder.contentLabel.setText(notification.getContent());
		// Formats the creation time relative to now, e.g. "5 minutes ago".
		holder.dateLabel.setText(DateUtils.getRelativeTimeSpanString(notification.getCreatedAt().getTime()));
		PLTBroadcast broadcast = notification.getBroadcast();

		if (broadcast == null) {
			// INVISIBLE rather than GONE keeps the thumbnail's space in the row layout.
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		else {
			holder.imageView.setVisibility(View.VISIBLE);
			switch (broadcast.getType()) {
			case Text:
				// Text broadcasts have no picture, so the content is drawn into a square bitmap
				// notif_image_size on a side at notif_textbitmap_fontsize, anew on every bind.
				Bitmap bitmap = ImageUtil.drawBitmapWithText(broadcast.getContent(), 
						getContext().getResources().getDimensionPixelSize(R.dimen.notif_image_size), 
						getContext().getResources().getDimensionPixelSize(R.dimen.notif_image_size), 
						getContext().getResources().getDimensionPixelSize(R.dimen.notif_textbitmap_fontsize));
				holder.imageView.setImageBitmap(bitmap);
				break;
			case Audio:
				holder.imageView.setImageResource(R.drawable.audio_broadcast_place_holder);
				break;
			case Picture:
			// Picture and video share one path: the thumbnail URL and cache key are loaded, with
			// needsCuttingEdge on the broadcast's media giving the last argument.
			case Video: {
				TimelineUtils.setPictureImageView(holder.imageView, broadcast.getThumbnailUrl(), broadcast.getImageCacheKey(),
						TimelineUtils.needsCuttingEdge(broadcast.getMedia()));
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent) {
		// Inflated with a null parent, so the root's layout_ attributes are not applied against
		// the list.
		View v = LayoutInflater.from(context).inflate(R.layout.row_notification, null);
		
		NotificationAdapter.Holder holder = new NotificationAdapter.Holder();
		holder.avatarView = (ImageView)v.findViewById(R.id.avatarView);
		holder.userLabel = (TextView)v.findViewById(R.id.userLabel);
		holder.contentLabel = (TextView)v.findViewById(R.id.contentLabel);
		holder.dateLabel = (TextView)v.findViewById(R.id.dateLabel);
		holder.imageView = (ImageView)v.findViewById(R.id.imageView);
		
		v.setTag(holder);
		return v;
	}
	
	class Holder {
		ImageView avatarView;
		TextView userLabel;
		TextView contentLabel;
		TextView dateLabel;
		ImageView imageView;
	}

	/**
	 * Package-private; prepend puts the notification at index 0, the top row, otherwise it is
	 * appended.
	 */
	void addNotification(PLTNotification notification, boolean prepend) {
		if (prepend) {
			mObjects.add(0, notification);
		}
		else {
			mObjects.add(notification);
		}
		notifyDataSetChanged();
	}
	
	public void addNotification(PLTNotification notification) {
		addNotification(notification, false);
	}

	/**
	 * Appends the whole list and redraws once instead of once per item.
	 */
	public void addNotification(List<PLTNotification> notificationList) {
		mObjects.addAll(notificationList);
		notifyDataSetChanged();
	}
	
	public void addNotification(List<PLTNotification> notificationList, boolean prepend) {
		if (prepend) {
			mObjects.addAll(0, notificationList);
		}
		else {
			mObjects.addAll(notificationList);
		}
		notifyDataSetChanged();
	}

	public void removeNotification(PLTNotification notification) {
		// Removes the first element equal to the argument by PLTNotification's equals; with no
		// match the list is unchanged but still redraws.
		mObjects.remove(notification);
		notifyDataSetChanged();
	}

	public void clear() {
		mObjects.clear();
		notifyDataSetChanged();
	}
}
