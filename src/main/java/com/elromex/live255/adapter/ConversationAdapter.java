/*
 * Feeds a chat list from a shared list of BaseMessageItem objects. getItemViewType maps each item
 * to one of sixteen view types, one per message kind and alignment, and getView hands the item to
 * the matching static row adapter. That row adapter first builds or reuses a row, then binds the
 * item together with the delegate and the row position. The static helpers at the bottom wire
 * avatar and long-click listeners and load thumbnails from cache or network. The list is held by
 * reference, not copied, and gestures flow out through the delegate, which may be null.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elromex.live255.adapter.row.AddPartyMessageRowAdapter;
import com.elromex.live255.adapter.row.AudioMessageRowAdapter;
import com.elromex.live255.adapter.row.CardMessageRowAdapter;
import com.elromex.live255.adapter.row.ChangeTitleMessageRowAdapter;
import com.elromex.live255.adapter.row.PhotoMessageRowAdapter;
import com.elromex.live255.adapter.row.RemovePartyMessageRowAdapter;
import com.elromex.live255.adapter.row.TextMessageRowAdapter;
import com.elromex.live255.adapter.row.VideoMessageRowAdapter;
import com.elromex.live255.model.AddPartyMessageItem;
import com.elromex.live255.model.AudioMessageItem;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.CardMessageItem;
import com.elromex.live255.model.ChangeTitleMessageItem;
import com.elromex.live255.model.PhotoMessageItem;
import com.elromex.live255.model.RemovePartyMessageItem;
import com.elromex.live255.model.TextMessageItem;
import com.elromex.live255.model.VideoMessageItem;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.AudioMessageView;
import com.elromex.live255.widget.NetworkImageView;

import java.util.ArrayList;

public class ConversationAdapter extends BaseAdapter
{
	/**
	 * Callbacks for gestures on rows. All but the two audio methods take the row position. The
	 * audio pair lets a row toggle playback of a file and ask the current state for that file, so
	 * a recycled audio view can show the right state.
	 */
	public static interface ConversationAdapterDelegate
	{
		void longClickItemSubView(int position);
		void longClickUserAvatar(int position);
		void clickUserAvatar(int position);
		void clickPhotoButton(int position);
		void clickVideoButton(int position);
		void clickCardButton(int position);
		
		void clickAudioButton(String file, AudioMessageView audioView);
		AudioMessageView.AudioPlayingState audioPlayState(String file);
	}
	
	private static final String TAG = ConversationAdapter.class.getSimpleName();

	/**
	 * Must cover every value below (0 to 15). ListView keeps one recycle bin per type and needs
	 * each value returned by getItemViewType to be below this count.
	 */
	private static final int VIEW_TYPE_COUNT = 16;
	private static final int VIEW_TYPE_LEFT_ALIGN_TEXTMESSAGE = 0;
	private static final int VIEW_TYPE_RIGHT_ALIGN_TEXTMESSAGE = 1;
	private static final int VIEW_TYPE_LEFT_ALIGN_PHOTOMESSAGE = 2;
	private static final int VIEW_TYPE_RIGHT_ALIGN_PHOTOMESSAGE = 3;	
	private static final int VIEW_TYPE_LEFT_ALIGN_AUDIOMESSAGE = 4;
	private static final int VIEW_TYPE_RIGHT_ALIGN_AUDIOMESSAGE = 5;
	private static final int VIEW_TYPE_LEFT_ALIGN_VIDEOMESSAGE = 6;
	private static final int VIEW_TYPE_RIGHT_ALIGN_VIDEOMESSAGE = 7;	
	private static final int VIEW_TYPE_LEFT_ALIGN_CARDMESSAGE = 8;
	private static final int VIEW_TYPE_RIGHT_ALIGN_CARDMESSAGE = 9;
	private static final int VIEW_TYPE_LEFT_ALIGN_ADDPARTYMESSAGE = 10;
	private static final int VIEW_TYPE_RIGHT_ALIGN_ADDPARTYMESSAGE = 11;
	private static final int VIEW_TYPE_LEFT_ALIGN_REMOVEPARTYMESSAGE = 12;
	private static final int VIEW_TYPE_RIGHT_ALIGN_REMOVEPARTYMESSAGE = 13;
	private static final int VIEW_TYPE_LEFT_ALIGN_CHANGETITLEMESSAGE = 14;
	private static final int VIEW_TYPE_RIGHT_ALIGN_CHANGETITLEMESSAGE = 15;

	/**
	 * Held by reference from the constructor; positions index straight into it.
	 */
	private ArrayList<BaseMessageItem> mMessageItems;
	private Context mContext;
	/**
	 * Public and may be null; the listener helpers check it before each call.
	 */
	public ConversationAdapterDelegate mDelegate;

	public ConversationAdapter(ArrayList<BaseMessageItem> messageItems, Context context, ConversationAdapterDelegate delegate)
	{
		mMessageItems = messageItems;
		mContext = context;
		mDelegate = delegate;
	}

	@Override
	public int getCount()
	{
		return mMessageItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null instead of throwing.
		if (position >= 0 && position < mMessageItems.size())
		{
			return mMessageItems.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each message kind has a left value 2k and a right value 2k+1, and any alignment other
		// than ViewAlignmentLeft picks the right one. For example, a right-aligned
		// PhotoMessageItem gives 3 and a left-aligned CardMessageItem gives 8.
		int viewType = 0;

		BaseMessageItem mia = mMessageItems.get(position);
		// The instanceof chain stops at the first match, so a class that passes more than one test
		// gets the earliest branch. The party and title kinds are tested before TextMessageItem.
		if(mia instanceof AddPartyMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_ADDPARTYMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_ADDPARTYMESSAGE;
		}
		else if(mia instanceof RemovePartyMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_REMOVEPARTYMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_REMOVEPARTYMESSAGE;			
		}
		else if(mia instanceof ChangeTitleMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_CHANGETITLEMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_CHANGETITLEMESSAGE;
		}
		else if (mia instanceof TextMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_TEXTMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_TEXTMESSAGE;
		} 
		else if (mia instanceof PhotoMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_PHOTOMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_PHOTOMESSAGE;
		} 
		else if (mia instanceof AudioMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_AUDIOMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_AUDIOMESSAGE;
		}
		else if (mia instanceof VideoMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_VIDEOMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_VIDEOMESSAGE;
		}
		else if (mia instanceof CardMessageItem)
		{
			if (mia.getViewAlignment() == BaseMessageItem.ViewAlignment.ViewAlignmentLeft)
				viewType = VIEW_TYPE_LEFT_ALIGN_CARDMESSAGE;
			else
				viewType = VIEW_TYPE_RIGHT_ALIGN_CARDMESSAGE;
		}		
		else
		{
			// An unknown item subclass fails hard here, before any view is built.
			throw new RuntimeException("this Message Type have not process");
		}

		return viewType;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// The type picks which row adapter builds and binds the row. ListView hands in a
		// convertView taken from the bin of this same type, so each row adapter gets back views it
		// created.
		final int viewType = getItemViewType(position);
		View v;

		BaseMessageItem mia = (BaseMessageItem) getItem(position);

		switch (viewType)
		{
			case VIEW_TYPE_LEFT_ALIGN_PHOTOMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_PHOTOMESSAGE:
			{
				// Each kind takes two steps. getView inflates or reuses the row and stores a
				// Holder as its tag, then bindView fills that Holder from the item and wires the
				// delegate with this position.
				v = PhotoMessageRowAdapter.getView(mContext, convertView, (PhotoMessageItem) mia);
				PhotoMessageRowAdapter.Holder holder = (PhotoMessageRowAdapter.Holder) v.getTag();
				PhotoMessageRowAdapter.bindView(holder, (PhotoMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_AUDIOMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_AUDIOMESSAGE:
			{
				v = AudioMessageRowAdapter.getView(mContext, convertView, (AudioMessageItem) mia);
				AudioMessageRowAdapter.Holder holder = (AudioMessageRowAdapter.Holder) v.getTag();
				AudioMessageRowAdapter.bindView(holder, (AudioMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_TEXTMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_TEXTMESSAGE:
			{
				v = TextMessageRowAdapter.getView(mContext, convertView, (TextMessageItem) mia);
				TextMessageRowAdapter.Holder holder = (TextMessageRowAdapter.Holder) v.getTag();
				TextMessageRowAdapter.bindView(holder, (TextMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_VIDEOMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_VIDEOMESSAGE:
			{
				v = VideoMessageRowAdapter.getView(mContext, convertView, (VideoMessageItem) mia);
				VideoMessageRowAdapter.Holder holder = (VideoMessageRowAdapter.Holder) v.getTag();
				VideoMessageRowAdapter.bindView(holder, (VideoMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_CARDMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_CARDMESSAGE:
			{
				v = CardMessageRowAdapter.getView(mContext, convertView, (CardMessageItem) mia);
				CardMessageRowAdapter.Holder holder = (CardMessageRowAdapter.Holder) v.getTag();
				CardMessageRowAdapter.bindView(holder, (CardMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_ADDPARTYMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_ADDPARTYMESSAGE:
			{
				v = AddPartyMessageRowAdapter.getView(mContext, convertView, (AddPartyMessageItem) mia);
				// The add-party, remove-party and change-title rows are read back as
				// TextMessageRowAdapter.Holder. Their getView must tag the row with that Holder
				// type, or this cast throws.
				TextMessageRowAdapter.Holder holder = (TextMessageRowAdapter.Holder) v.getTag();
				AddPartyMessageRowAdapter.bindView(holder, (AddPartyMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_REMOVEPARTYMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_REMOVEPARTYMESSAGE:
			{
				v = RemovePartyMessageRowAdapter.getView(mContext, convertView, (RemovePartyMessageItem) mia);
				TextMessageRowAdapter.Holder holder = (TextMessageRowAdapter.Holder) v.getTag();
				RemovePartyMessageRowAdapter.bindView(holder, (RemovePartyMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			case VIEW_TYPE_LEFT_ALIGN_CHANGETITLEMESSAGE:
			case VIEW_TYPE_RIGHT_ALIGN_CHANGETITLEMESSAGE:
			{
				v = ChangeTitleMessageRowAdapter.getView(mContext, convertView, (ChangeTitleMessageItem) mia);
				TextMessageRowAdapter.Holder holder = (TextMessageRowAdapter.Holder) v.getTag();
				ChangeTitleMessageRowAdapter.bindView(holder, (ChangeTitleMessageItem) mia, mContext, mDelegate, position);
			}
			break;
			default:
			{
				throw new RuntimeException("this Message Type have not process");
			}
		}
		return v;
	}

	
	/**
	 * Loads the rounded avatar for the message's user and sets click and long-click listeners. The
	 * listeners are replaced on every bind, so a recycled row reports its current position. A null
	 * view does nothing.
	 */
	public static void setAvatarViewListener(Context context, NetworkImageView avatarView, final int position, BaseMessageItem mia, final ConversationAdapterDelegate delegate)
	{
		if (avatarView != null)
		{
			TimelineUtils.setAvatarImageViewWithRoundedCorner(mia.getUserId(), mia.getAvatarUrl(), avatarView);
			
			avatarView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (delegate != null) delegate.clickUserAvatar(position);
				}
			});

			avatarView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View arg0)
				{
					if (delegate != null) delegate.longClickUserAvatar(position);
					// Returning true consumes the long press, so the plain click is not also
					// delivered.
					return true;
				}
			});
		}
	}

	/**
	 * Follows the same pattern for a row's content view: a long press reports the position through
	 * the delegate, and a null view is skipped.
	 */
	public static void setCustomviewLongClickListener(Context context, View customView, final int position, final ConversationAdapterDelegate delegate)
	{
		if (customView != null)
		{
			customView.setOnLongClickListener(new View.OnLongClickListener()
			{				
				@Override
				public boolean onLongClick(View arg0)
				{
					if (delegate != null) delegate.longClickItemSubView(position);
					return true;
				}
			});
		}
	}
	
	/**
	 * Shows a thumbnail. A cached bitmap is drawn at once. Otherwise the error drawable shows
	 * while the image loads, and the result is drawn only if the view still holds the same URL.
	 * The URL, mPid and mMessageItemId together key the cache lookup and the load.
	 */
	public static void fetchThumbnailImage(Context context, BaseMessageItem mia, int mPid, int mMessageItemId, final NetworkImageView thumbnailView, final String thumbnailUrl, final int errornoResourceId, final boolean hasBlackEdge, final int corner)
	{
		// The URL is recorded on the view first so the async callback can tell when a recycled
		// view has moved on to another message.
		thumbnailView.setImageUrl(thumbnailUrl);
		
		Bitmap bitmap = TimelineUtils.cachedConversationImage(thumbnailUrl, mia.getThumbnailImageFile(), mPid, mMessageItemId);
		if (bitmap != null)
		{
			// Black edges are trimmed before the corners are rounded, so the rounding applies to
			// the trimmed image.
			Bitmap image = hasBlackEdge ? ImageUtil.clipBitmapBlackEdge(bitmap) : bitmap;
			
			thumbnailView.setImageBitmap(ImageUtil.getRoundedBitmap(image, corner));
		}
		else
		{
			// The placeholder stays if loading fails, since onFailure only logs.
			thumbnailView.setImageDrawable(context.getResources().getDrawable(errornoResourceId));
			
			TimelineUtils.loadConversationImage(thumbnailUrl, mPid, mMessageItemId, new TimelineUtils.NetImageHandler()
			{
				@Override
				public void onSuccess(Bitmap picture)
				{
					// Skip if the view has been reused for another image meanwhile
					if (thumbnailUrl.equals(thumbnailView.getImageUrl()))
					{
						Bitmap image = hasBlackEdge ? ImageUtil.clipBitmapBlackEdge(picture) : picture;
						
						thumbnailView.setImageBitmap(ImageUtil.getRoundedBitmap(image, corner));
					}
				}

				@Override
				public void onFailure(int errorCode)
				{
					Log.d(TAG, "Fetch thumnail failed: " + (thumbnailUrl != null ? thumbnailUrl : "null"));
				}
			});
		}
	}
}
