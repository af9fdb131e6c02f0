/*
 * Shows one conversation's messages as a pull-to-refresh list whose rows come from mMessageItems,
 * rendered by a ConversationAdapter. Messages arrive from the local cache (the newest page on
 * open, older pages on pull), from local broadcasts, and from direct addItem or addFakeMessageItem
 * calls. Each one is placed by addMessageItem, which appends newer messages, prepends older ones
 * and decides whether the row shows its time. Oldest and newest sequence numbers are tracked
 * alongside; they drive the next older-page fetch, gap detection on incoming batches and the
 * read-over flag. Row and list gestures come back through the adapter delegate and are passed on
 * to mDelegate, and audio goes through an AudioMessagePlayer. A conversation must be set before
 * items are added or broadcasts arrive, and initSyncBroadcast must be paired with
 * destroySyncBroadcast.
 */
package com.elromex.live255.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.ConversationAdapter;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.AddPartyMessageItem;
import com.elromex.live255.model.AudioMessageItem;
import com.elromex.live255.model.BaseMessageItem;
import com.elromex.live255.model.CardMessageItem;
import com.elromex.live255.model.ChangeTitleMessageItem;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.model.PhotoMessageItem;
import com.elromex.live255.model.RemovePartyMessageItem;
import com.elromex.live255.model.TextMessageItem;
import com.elromex.live255.model.VideoMessageItem;
import com.elromex.live255.player.AudioMessagePlayer;
import com.elromex.live255.utils.ConversationUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the adapter's delegate for row gestures and as the audio player's delegate, so both
 * report back here and are forwarded to mDelegate.
 */
public class ConversationListView extends PullToRefreshView 
implements ConversationAdapter.ConversationAdapterDelegate, AudioMessagePlayer.AudioMessagePlayerDelegate{

	final static String TAG = ConversationListView.class.getSimpleName();
	/**
	 * Handed to the adapter in initializeAdapter. Index 0 holds the oldest message and the end
	 * holds the newest, because new items are appended and older ones are inserted at 0.
	 */
	private ArrayList<BaseMessageItem> mMessageItems;
	private ConversationAdapter mAdapter;
	private AudioMessagePlayer mAudioMessagePlayer;
	/**
	 * Page size for both cache reads: at most 10 messages on open and 10 more per pull.
	 */
	private static int kVisibleRowCount = 10;
	/**
	 * An incoming batch counts as contiguous when its first sequence number is at most newest + 1.
	 * For example, with newest 20, a batch starting at 22 gives 22 - 1 = 21 > 20, so the list is
	 * cleared first.
	 */
	private static int kMessageGapCount = 1;         /// 1个消息的间隔
	/**
	 * When true, the long-press menu and audio playback are both ignored.
	 */
	private boolean bReadonlyMode = false;
	/**
	 * Set by the inbox receiver, read through receiveNewMessage and cleared only by
	 * clearReceviewNewMessageFlag.
	 */
	private boolean bReceiveNewMessage = false;
	
	/**
	 * Compared against whole-second differences in addMessageItem.
	 */
	private static int kShowCreateTimeInterval = 300;  /// 判断消息是否显示创建时间的间隔(秒)
	
	/// 会话中,最旧和最新消息的sequenceNumber
	private int mOldestSequenceNumber_ = 0;
	/**
	 * The newest value only grows. An oldest value of 0 means unset, and the next recorded number
	 * seeds it.
	 */
	private int mNewestSequenceNumber_ = 0;
	
	private PLTConversation mPLTConversation;
	/**
	 * Every use in this class checks it for null first, so the view works without a delegate.
	 */
	public ConversationListViewDelegate mDelegate;
	
	public interface ConversationListViewDelegate{
		/// ConversationListView滚动,停止编辑,隐藏键盘
		void beginScrollListView();  
		void itemOnClick(int position);  // itemview点击
		void longClickAvatarUser(String screenName);  //长按avatar imageview
		void clickAvatar(BaseMessageItem baseMessageItem);
		void clickAudioButton();
		void clickVideoButton(VideoMessageItem videoMessageItem);
		void clickPhotoButton(PhotoMessageItem photoMessageItem);
		void clickCardButton(CardMessageItem cardMessageItem);
		
		/**
		 * Supplies the activity to the audio player, and lets deleteMessage skip the list update
		 * once the screen is finishing.
		 */
		Activity getConversationListViewActivity();  ///获得Conversation Activity
		void updateConversation(PLTConversation pltConversation);
		void clickBlankArea();
		/**
		 * Offered only for messages whose mId is above 0.
		 */
		void forwardMessage(int pId, int mId);  /// 转发消息
	}
	
	public ConversationListView(Context context) {
		this(context, null);
	}
	
	public ConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * The list and adapter must exist before setAdapter, so initializeAdapter runs first.
	 */
	private void init(Context context){
		initializeAdapter(context);
        setAdapter(mAdapter);
        initOnClick();
        initScrollListener();
	}
	
	/**
	 * Takes index 0's number as the start, then lowers it with any smaller nonzero number from
	 * later items. For example, 15, 12, 0, 14 gives 12. An empty list gives 0 before the stored
	 * value is applied.
	 */
	private int getOldestSequenceNumber(){
		int sequenceNumber = 0;
		for (int i=0; i<mMessageItems.size(); ++i){
			BaseMessageItem item = mMessageItems.get(i);
			if (i==0){
				sequenceNumber = item.mPLTMessage.getSequenceNumber();
			}else{
				if (item.mPLTMessage.getSequenceNumber() != 0
						&& item.mPLTMessage.getSequenceNumber() < sequenceNumber){
					sequenceNumber = item.mPLTMessage.getSequenceNumber();
				}
			}
		}
		
		// The stored oldest value only ever moves down once it is nonzero, and wins over the scan
		// of the list. It is reset to 0 when a gap clears the list.
		if (mOldestSequenceNumber_ != 0){
			mOldestSequenceNumber_ = Math.min(mOldestSequenceNumber_,
					      sequenceNumber);
			sequenceNumber = mOldestSequenceNumber_;
		}
		return sequenceNumber;
	}
	
	/***
	 * 获得最新消息的sequenceNumber
	 */
	private int getNewestSequenceNumber(){
		// The result is the maximum of the list scan and the stored newest value. It never drops
		// after removals or a clear, and it returns the stored value when the list is empty.
		int sequenceNumber = 0;
		for (int i=0; i<mMessageItems.size(); ++i){
			BaseMessageItem item = mMessageItems.get(i);
			if (i==0){
				sequenceNumber = item.mPLTMessage.getSequenceNumber();
			}else{
				if (item.mPLTMessage.getSequenceNumber() > sequenceNumber){
					sequenceNumber = item.mPLTMessage.getSequenceNumber();
				}
			}
		}
		mNewestSequenceNumber_ = Math.max(mNewestSequenceNumber_,
					      sequenceNumber);
		return mNewestSequenceNumber_;
	}
	
	/**
	 * Widens the known range with one number. The same number twice leaves both bounds unchanged,
	 * so repeated calls for one message are harmless.
	 */
	private void updateSequenceNumber(int sequenceNumber){
		mNewestSequenceNumber_ = Math.max(mNewestSequenceNumber_, sequenceNumber); 
		
		if (mOldestSequenceNumber_ != 0){
			mOldestSequenceNumber_ = Math.min(sequenceNumber,
					                          mOldestSequenceNumber_);
		}else{
			mOldestSequenceNumber_ = sequenceNumber;
		}
		
		// The read-over flag is set when the oldest number is 1 or less, for example 0 or 1, and
		// cleared while it is above 1.
		if (mOldestSequenceNumber_>1){
			setReadOverFlag(false);
		}else{
			setReadOverFlag(true);
		}
	}
	
	public void addItem(BaseMessageItem item){
		// Appends as a new message, redraws, jumps to the last row, then records the sequence
		// number. The conversation's modified time follows the item's creation date.
		mPLTConversation.setModifiedAt(item.getCreateDate());
		addMessageItem(item, true);
		mAdapter.notifyDataSetChanged();
		setSelection(mMessageItems.size() -1);
		updateSequenceNumber(item.mPLTMessage.getSequenceNumber());
	}
	
	/**
	 * 添加假的消息类
	 */
	public void addFakeMessageItem(BaseMessageItem item){
		// Shows a placeholder at once in the Uploading state, tied to the current conversation.
		// Its sequence number is recorded only when fakeMessageItemDidPublish reports success.
		mPLTConversation.setModifiedAt(item.getCreateDate());
		item.mItemState = BaseMessageItem.MessageItemState.MessageState_Uploading;
		item.mPLTMessage.setTargetId(mPLTConversation.getObjectId());
		addMessageItem(item, true);
		mAdapter.notifyDataSetChanged();
		setSelection(mMessageItems.size() -1);
	}
	
	/**
	 * 假的消息发布完成,更新状态
	 */
	public void fakeMessageItemDidPublish(BaseMessageItem item, boolean success){
		// On success the message is saved and its number recorded, and the row returns to Normal.
		// On failure the row stays in the list marked Failed.
		if (success){
			if (mPLTConversation.getModifiedAt().getTime()<item.mPLTMessage.getCreatedAt().getTime()){
			}
	
			item.mPLTMessage.setTargetId(mPLTConversation.getObjectId());
			item.mPLTMessage.save();
			item.mItemState = BaseMessageItem.MessageItemState.MessageState_Normal;
			updateSequenceNumber(item.mPLTMessage.getSequenceNumber());
		}else{
			item.mItemState = BaseMessageItem.MessageItemState.MessageState_Failed;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Leaves the stored sequence numbers as they are. The gap path in the inbox receiver resets
	 * the oldest value itself.
	 */
	public void removeAllItems(){
		mMessageItems.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	public void removeItem(BaseMessageItem item){
		mMessageItems.remove(item);
		mAdapter.notifyDataSetChanged();
	}
	
	
	public void initAudioMessagePlayer(){
		// Until this is called, audio clicks reach no player and audioPlayState reports unknown.
		mAudioMessagePlayer = new AudioMessagePlayer(this);
	}
	
	private BroadcastReceiver mBroadcastNewMessagesReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "changes" extra maps conversations to their new messages, and only the entry for
			// the current conversation is used.
			@SuppressWarnings("unchecked")
			LinkedHashMap<PLTConversation, List<PLTMessage>> changes = 
			(LinkedHashMap<PLTConversation, List<PLTMessage>>)intent.getSerializableExtra("changes");
			ArrayList<PLTMessage> messageArray = (ArrayList<PLTMessage>)changes.get(mPLTConversation);
			if (messageArray!=null && messageArray.size()>0){
				// Treats the batch's first message as its lowest number for the gap check.
				int newMinSequenceNumber = messageArray.get(0).getSequenceNumber();
				int currentMaxSequenceNumber = getNewestSequenceNumber();
				if (newMinSequenceNumber-kMessageGapCount > currentMaxSequenceNumber){
					//中间有数据空洞,则直接清空所有数据
					removeAllItems();
					mOldestSequenceNumber_ = 0;
				}
				// If the list has items, it jumps to the bottom only when the last visible
				// position is at least the item count. Otherwise the reader keeps their scroll
				// position.
				boolean needScrollToBottom = true;
				if (mMessageItems != null && mMessageItems.size()>0 &&
					getLastVisiblePosition() < mMessageItems.size()){
					needScrollToBottom = false;
				}
				
				// The batch goes in as new messages, so each one is appended.
				updateMessage(messageArray, true, needScrollToBottom);
				bReceiveNewMessage = true;
			}
		}
	};
	
	private BroadcastReceiver mBroadcastNewPLTConversationReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			PLTConversation conversation = (PLTConversation)intent.getSerializableExtra("com.elromex.android.sync.CameraFragment.new.conversation.extra");
			// Adopts the broadcast conversation only if the current one has no valid id yet and
			// the participant ids match, then passes it to the delegate.
			if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId()) 
					&& conversation.getParticipantIds().equals(mPLTConversation.getParticipantIds()) ){
				mPLTConversation = conversation; 
				if (mDelegate!=null){
					mDelegate.updateConversation(mPLTConversation);
				}
			}
		}
	};
	
	///	我自己发的大视频
	private BroadcastReceiver mBroadcastNewMyselfBigVideoMessageRecevier = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			PLTMessage message = (PLTMessage)intent.getSerializableExtra("com.elromex.android.CameraFragment.new.big.video.extra");
			// Adds the user's own large video only when it targets this conversation.
			if (message.getTargetId() == mPLTConversation.getObjectId()){
				VideoMessageItem item = new VideoMessageItem(message);
				addItem(item);
				// addItem has already recorded this number, and recording it again changes neither
				// bound.
				updateSequenceNumber(message.getSequenceNumber());
			}
		}
	};
	
	private BroadcastReceiver mBroadcastManagerParticipantMessageRecevier = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			PLTMessage message = (PLTMessage)intent.getSerializableExtra("com.elromex.android.managerconversation.participant.extra");
			if (message.getTargetId() == mPLTConversation.getObjectId()){
				// Only the three participant and title operations add a row. Other types add
				// nothing here, but their sequence number is still recorded.
				if (message.getType() == PLTMessage.PLTMessageType.OpAddPeople){
					AddPartyMessageItem addPartyMessageItem = new AddPartyMessageItem(message);
					addItem(addPartyMessageItem);
				}else if (message.getType() == PLTMessage.PLTMessageType.OpRemovePeople){
					RemovePartyMessageItem removePartyMessageItem = new RemovePartyMessageItem(message);
					addItem(removePartyMessageItem);
				}else if (message.getType() == PLTMessage.PLTMessageType.OpChangeTitle){
					ChangeTitleMessageItem changeTitleMessageItem = new ChangeTitleMessageItem(message);
					addItem(changeTitleMessageItem);
				}
				updateSequenceNumber(message.getSequenceNumber());
			}
		}
	};
	
	/***
	 * 如果收到用户的profile更新后, 则invalidate对应用户的profile
	 */
	private BroadcastReceiver mBroadcastUserInfoDidUpdateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to 0 when the extra is missing. Matching messages have their user
			// invalidated, and all rows are redrawn.
			int userId = intent.getIntExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", 0);
			for (BaseMessageItem item : mMessageItems){
				if (item.mPLTMessage.getUser().getObjectId() == userId){
					item.mPLTMessage.getUser().invalidate();
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	};
	
	public void initSyncBroadcast(Context context){
		// Registers five receivers with the local broadcast manager. destroySyncBroadcast must be
		// called with a context for the same manager to remove them.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastNewMessagesReceiver, 
				new IntentFilter("com.elromex.live255.sync.INBOX_UPDATED_NOTIFICATION"));
		
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastNewPLTConversationReceiver, 
				new IntentFilter("com.elromex.android.sync.CameraFragment.new.conversation"));
		
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastNewMyselfBigVideoMessageRecevier, 
				new IntentFilter("com.elromex.android.CameraFragment.new.big.video"));
		
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastManagerParticipantMessageRecevier, 
				new IntentFilter("com.elromex.android.managerconversation.participant"));
		
		
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastUserInfoDidUpdateReceiver, 
				new IntentFilter("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));
	}
	
	
	public void destroySyncBroadcast(Context context){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastNewMessagesReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastNewPLTConversationReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastNewMyselfBigVideoMessageRecevier);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastManagerParticipantMessageRecevier);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastUserInfoDidUpdateReceiver);
	}
	
	public void stopAudioPlayer(){
		// Does nothing if initAudioMessagePlayer was never called.
		if (mAudioMessagePlayer!=null){
			mAudioMessagePlayer.stopAudioPlayer();
		}
	}
	
	public void releaseAudioPlayer(){
		// Does nothing if initAudioMessagePlayer was never called.
		if (mAudioMessagePlayer!=null){
			mAudioMessagePlayer.releaseAudioPlayer();
		}
	}
	
	/***
	 * 更新当前的会话
	 */
	public void updateConversation(PLTConversation pltConversation){
		// Changes which conversation broadcasts and fetches refer to, without touching the rows
		// already shown.
		mPLTConversation = pltConversation;
	}
	
	public void initLoadingMoreData(){
		// A pull for older data reads only from the local cache.
		setOnLoadingOldDataListener(new LoadingOldDataListener(){
			@Override
			public void loadingOldData() {
				// 从本地数据库中读取
				readOldMessageFromCache();
			}
		});
	}
	
	public void readOldMessageFromCache(){
		// Asks for up to kVisibleRowCount messages relative to the current oldest sequence number.
		PLTMessage.fetchMessages(
				mPLTConversation.getObjectId(),
				getOldestSequenceNumber(),
				kVisibleRowCount, new PLTMessage.LoadMessageCallback(){
					@Override
					public void onSuccess(final List<PLTMessage> messages) {
						// The result is applied 300 ms later on the thread that created the
						// Handler. Loading is ended first, then the messages are prepended without
						// forcing a scroll.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								completeLoadingData();
								if (messages!=null && messages.size()>0){
									updateMessage(new ArrayList<PLTMessage>(messages), false, false);
								}
							}
						}, 300);
					}
					@Override
					public void onFailure() {
						// A failed fetch ends the loading state and leaves the list unchanged.
						completeLoadingData();
					}
		});
		
	}
	
	public PLTConversation getConversation(){
		return mPLTConversation;
	}
	
	public void setReadOnlyMode(boolean bReadOnly){
		bReadonlyMode = bReadOnly;
	}
	
	public boolean receiveNewMessage(){
		return bReceiveNewMessage;
	}
	
	public void clearReceviewNewMessageFlag(){
		bReceiveNewMessage = false;
	}
	
	/***
	 * 从缓存中读取数据
	 */
	public void readMessageFromCache(PLTConversation pltConversation){
		// Sets the conversation, then loads the newest cached page as older messages. Each message
		// is inserted at index 0, so the list ends up in reverse of the returned order: [a, b, c]
		// becomes [c, b, a]. It then jumps to the last row.
		mPLTConversation = pltConversation;
		ArrayList<PLTMessage> message = 
				PLTMessage.readFromCache(mPLTConversation.getObjectId(), kVisibleRowCount);

		if (message!=null && message.size()>0){
			updateMessage(message, false, false);
			setSelection(mMessageItems.size() -1); 
		}
	}
	
	/***
	 * 更新语音信息上传状态
	 */
	public void updateAudioUploadStatus(boolean succ, String publishURL){
		// Finds the audio row by its publish URL, then sets its state and resets its duration to
		// InvalidTime.
		for (BaseMessageItem item : mMessageItems){
			if (!(item instanceof AudioMessageItem)){
				continue;
			}
			AudioMessageItem aItem = (AudioMessageItem)item;
			// Only the first item whose publish URL matches is updated.
			if (aItem.getPublishUrl()!=null && aItem.getPublishUrl().equals(publishURL)){
				aItem.mItemState = succ ? BaseMessageItem.MessageItemState.MessageState_Normal
						: BaseMessageItem.MessageItemState.MessageState_Failed;
				aItem.setDuration(AudioMessageItem.InvalidTime);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/***
	 * 更新视频信息上传状态
	 */
	public void updateVideoUploadStatus(boolean succ, String publishURL){
		// Finds the video row by its publish URL and updates its state the same way the audio path
		// does.
		for (BaseMessageItem item : mMessageItems){
			if (!(item instanceof VideoMessageItem)){
				continue;
			}
			VideoMessageItem vItem = (VideoMessageItem)item;
			if (vItem.getPublishUrl()!=null && vItem.getPublishUrl().equals(publishURL)){
				vItem.mItemState = succ ? BaseMessageItem.MessageItemState.MessageState_Normal
						: BaseMessageItem.MessageItemState.MessageState_Failed;
				vItem.setDuration(AudioMessageItem.InvalidTime);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private void initializeAdapter(Context context) {
        // The list must be created before the adapter that receives it.
        mMessageItems = new ArrayList<BaseMessageItem>();
        mAdapter = new ConversationAdapter(mMessageItems, context, this);
    }
	
	private void initOnClick(){
		setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mDelegate!=null){
					mDelegate.itemOnClick(position);
				}
			}
		});
		
		// On finger-up, a position of -1 means no row is under the touch, which counts as a tap on
		// blank space. Returning false lets the normal click and scroll handling run as well.
		setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP){
					int position = pointToPosition((int)event.getX(), (int)event.getY());
					if (position == -1){
						if (mDelegate!=null){
							mDelegate.clickBlankArea();
						}
					}
				}
				return false;
			}
		});
	}
	
	private void initScrollListener(){
		setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only drag scrolling notifies the delegate, not flings or the idle state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					if (mDelegate!=null){
						mDelegate.beginScrollListView();
					}
				}
			}
		});
	}
	
	/**
	 * 点击头像ImageView
	 */
	@Override
	public void clickUserAvatar(int position) {
		if (mDelegate!=null){
			mDelegate.clickAvatar(mMessageItems.get(position));
		}
	}
	
	/**
	 * 长按消息Item
	 */
	@Override
	public void longClickItemSubView(final int position) {
		// The menu is built per item: copy if mCanCopy, forward if mCanForward and mId > 0, and
		// delete always.
		if (bReadonlyMode){ ///只读模式，则不显示删除，复制菜单
			return;
		}
		final BaseMessageItem messageItem = mMessageItems.get(position);
		final String deleteString = getContext().getString(R.string.message_delete);
		final String copyString = getContext().getString(R.string.message_copy);
		final String forwardString = getContext().getString(R.string.message_forward);
		ArrayList<String> itemArray = new ArrayList<String>();
		if (messageItem.mCanCopy){
			itemArray.add(copyString);
		}
		if (messageItem.mCanForward && messageItem.getMId()>0){  //mId>0表示已经发送到服务器
			itemArray.add(forwardString);
		}
		
		itemArray.add(deleteString);
		final String[] items = itemArray.toArray(new String[itemArray.size()]);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
        .setItems(items, new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		if (which < 0 || which >= items.length){
        			return;
        		}
        		// Entries vary per item, so the choice is matched by its label rather than its
        		// index.
        		String item = items[which];
        		// The item is found again because older pages inserted at index 0 while the dialog
        		// is open shift positions. If the item is gone, the choice is ignored.
        		int index = mMessageItems.indexOf(messageItem);
        		if (index < 0){
        			return;
        		}
        		if (item.equals(deleteString)){
        			deleteMessage(index);
        		}else if (item.equals(copyString)){
        			copyMessage(index);
        		}else if (item.equals(forwardString)){
        			forwardMessge(index);
        		}
        	}
        }).setNegativeButton(R.string.cancel,null);
        
		builder.show();
	}
	
	@Override
	public void clickAudioButton(String audioUrl,
			AudioMessageView audioMessageView) {
		
		// The player toggles playback for the URL, and the delegate is told even when no player
		// exists.
		if (bReadonlyMode){  //只读模式下不播放语音
			return;
		}
		
		if (mAudioMessagePlayer != null){
			mAudioMessagePlayer.clickAudioMessageView(audioUrl, audioMessageView);
		}
		
		if (mDelegate!=null){
			mDelegate.clickAudioButton();
		}
	}
	
	/**
	 * 长按头像ImageView
	 */
	@Override
	public void longClickUserAvatar(int position) {
		BaseMessageItem item = mMessageItems.get(position);
		
		if (mDelegate!=null){
			mDelegate.longClickAvatarUser(item.getScreenName());
		}
	}
	
	@Override
	public AudioMessageView.AudioPlayingState audioPlayState(String audioUrl) {
		// Reports unknown when no player was initialized.
		if (mAudioMessagePlayer!=null){
			return mAudioMessagePlayer.audioPlayState(audioUrl);
		}
		return AudioMessageView.AudioPlayingState.AudioPlaying_Unkown;
	}
	
	@Override
	public void clickVideoButton(int position) {
		// Casts the item at the position to its video type before the delegate is told.
		VideoMessageItem item = (VideoMessageItem)mMessageItems.get(position);
		if (mDelegate !=null && item instanceof VideoMessageItem){
			mDelegate.clickVideoButton(item);
		}
	}
	
	@Override
	public void clickPhotoButton(int position) {
		PhotoMessageItem item = (PhotoMessageItem)mMessageItems.get(position);
		if (mDelegate !=null && item instanceof PhotoMessageItem){
			mDelegate.clickPhotoButton(item);
		}
	}
	
	@Override
	public void clickCardButton(int position) {
		CardMessageItem item = (CardMessageItem)mMessageItems.get(position);
		if (mDelegate !=null && item instanceof CardMessageItem){
			mDelegate.clickCardButton(item);
		}
    }
	

	private void deleteMessage(int position){
		final BaseMessageItem item = mMessageItems.get(position);
		// Deletes on the server first. Only on success is the message removed from the local
		// database, and the row only while the activity is still running. A failure is just
		// logged.
		MessageAPIClient.instance().deleteConversationMessage(item.getPId(), item.getMId(),
				new ResponseHandler(){
					@Override
					public void onSuccess(JSONObject response) {
						item.mPLTMessage.remove();  /// 从本地数据库删除
						if (mDelegate!=null && mDelegate.getConversationListViewActivity()!=null 
								&& !mDelegate.getConversationListViewActivity().isFinishing()){
							removeItem(item);
						}
					}
					@Override
					public void onFailure(JSONObject response) {
						Log.v(TAG, "deleteConversationMessage failure");
					}
		});
	}
	
	private void copyMessage(int position){
		// Puts the text of a text message on the system clipboard.
		TextMessageItem messageItem = (TextMessageItem)mMessageItems.get(position);
		if (messageItem instanceof TextMessageItem){
			ClipboardManager clipboard = (ClipboardManager) 
					getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		    String context = ((TextMessageItem)messageItem).getText();
		    clipboard.setText(context);
		}
		return;
	}
	
	
	private void forwardMessge(int position){
		// Passes the message's pId and mId to the delegate, which handles forwarding.
		BaseMessageItem messageItem = mMessageItems.get(position);
		if (mDelegate!=null){
			mDelegate.forwardMessage(messageItem.getPId(), messageItem.getMId());
		}
	}
	
	
	/***
	 * 更新消息
	 */
	public void updateMessage(ArrayList<PLTMessage> array, 
			                  boolean isNewMessage,
			                  boolean needScrollToBottom){
		
		// Deleted messages and unknown types add no row, so the batch may add nothing. In that
		// case nothing is redrawn.
		int count1 = mMessageItems.size();
		for (PLTMessage message : array){
			createMessageWithPLTMessage(message, isNewMessage);
		}
		int count2 = mMessageItems.size();
		
		// 读到了,新的数据
		if (count1 < count2){
			// 比较是否需要滚动到最后
			if (needScrollToBottom){
				// New items were added and a bottom jump was requested, so it redraws and selects
				// the last row.
				mAdapter.notifyDataSetChanged();
				setSelection(count2 - 1);
			}else if (!isNewMessage && count1>0){
				// 当前显示在第1个item, setsection 会自动滚动.
				if (getFirstVisiblePosition() == 0){
					mAdapter.notifyDataSetChanged();
					// Keeps the view steady after prepending. With 10 rows, 10 older ones added
					// and the first row visible, it selects 10 + 1 = 11 offset by the pull header
					// height.
					setSelectionFromTop(count2 - count1 + 1, getContext().getResources().
							getDimensionPixelSize(R.dimen.pull_to_refresh_view_height));
				}else{ 
					// 当前不在第1个item
					int firstVisible = getFirstVisiblePosition();
					mAdapter.notifyDataSetChanged();
					// If the first visible row was 3, the same 10 prepended rows give 10 + 3 + 1 =
					// 14.
					setSelectionFromTop(count2 - count1 + firstVisible + 1, getContext().getResources()
							.getDimensionPixelSize(R.dimen.pull_to_refresh_view_height));
				}
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void createMessageWithPLTMessage(PLTMessage message, boolean isNewMessage){
	    // The number is recorded for every message, including deleted or unhandled types, before
	    // any row is built.
	    updateSequenceNumber(message.getSequenceNumber());
		switch (message.getType()) {
		case Text:{
			TextMessageItem item = new TextMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		case Audio:{
			AudioMessageItem item = new AudioMessageItem(message);
			if (isNewMessage){
				// New audio and video rows are marked fresh, while older pages are not.
				item.mFreshItem = true;
			}
			addMessageItem(item, isNewMessage);
			break;
		}
		case Video:{
			VideoMessageItem item = new VideoMessageItem(message);
			if (isNewMessage){
				item.mFreshItem = true;
			}
			addMessageItem(item, isNewMessage);
			break;
		}
		case Picture:{
			PhotoMessageItem item = new PhotoMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		case NameCard:{
			CardMessageItem item = new CardMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		case OpAddPeople:{
			AddPartyMessageItem item = new AddPartyMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		case OpRemovePeople:{
			RemovePartyMessageItem item= new RemovePartyMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		case OpChangeTitle:{
			ChangeTitleMessageItem item= new ChangeTitleMessageItem(message);
			addMessageItem(item, isNewMessage);
			break;
		}
		default:{
			break;
		}
		}
	}
	
	private void addMessageItem(BaseMessageItem item, boolean isNewMessage){
		// Deleted messages are skipped here, after createMessageWithPLTMessage has already
		// recorded their sequence number.
		if (item.mPLTMessage.isDeleted()) return;
		
		/// 根据消息加入判断消息是否显示时间
		if (isNewMessage){
			// A new message is compared with the newest row that shows its time. For example, at
			// 1000 s and 1360 s the gap is 360 > 300, so both the new row and the current last row
			// show their times. At 1200 s the gap is 200, so the new row hides its time.
			int lastestIndex = showCreateTimeLatestMessageIndex();
			if (lastestIndex>=0 && lastestIndex < mMessageItems.size()){
				BaseMessageItem newItem = mMessageItems.get(lastestIndex);
				long timeInterval = Math.abs(
					newItem.getCreateDate().getTime()/1000 - item.getCreateDate().getTime()/1000);
				if (timeInterval > kShowCreateTimeInterval){
					item.mHideCreateTime = false; 
					
					if (mMessageItems.size()>0){
						BaseMessageItem tmpItem = mMessageItems.get(mMessageItems.size() - 1);
						tmpItem.mHideCreateTime = false;
					}
				}else{
					item.mHideCreateTime = true;
				}
			}else{
				// An empty list gives index 0, which fails the size check, so the first message
				// always shows its time.
				item.mHideCreateTime = false;
			}
			mMessageItems.add(item);
			
		}else{
			// Works like the new-message branch but compares with the oldest row that shows its
			// time, and forces the row at index 0 to show.
			int oldestIndex = showCreateTimeOldestMessageIndex();
			if (oldestIndex>=0 && oldestIndex < mMessageItems.size()){
				BaseMessageItem oldItem = mMessageItems.get(oldestIndex);
				long timeInterval = Math.abs(
					oldItem.getCreateDate().getTime()/1000 - item.getCreateDate().getTime()/1000);
				if (timeInterval > kShowCreateTimeInterval){
					item.mHideCreateTime = false;
					
					if (mMessageItems.size()>0){
						BaseMessageItem tmpItem = mMessageItems.get(0);
						tmpItem.mHideCreateTime = false;
					}
				}else{
					item.mHideCreateTime = true;
				}
			}else{
				item.mHideCreateTime = false;
			}
			mMessageItems.add(0, item);
		}
	}
	
	/***
	 * 显示Oldest消息时间的位置
	 */
	private int showCreateTimeOldestMessageIndex(){
		// Returns the first row showing its time, or 0 when none does. On an empty list that 0
		// fails the caller's size check.
		for (int i=0; i<mMessageItems.size(); ++i){
			BaseMessageItem item = mMessageItems.get(i);
			if (!item.mHideCreateTime){
				return i;
			}
		}
		
		return 0;
	}
	
	/***
	 * 显示最新消息时间的位置
	 */
	private int showCreateTimeLatestMessageIndex(){
		// Returns the last row showing its time, or 0 when none does.
		for (int i=mMessageItems.size()-1; i>=0; --i){
			BaseMessageItem item = mMessageItems.get(i);
			if (!item.mHideCreateTime){
				return i;
			}
		}
		
		return 0;
	}

	@Override
	public Activity getAudioMessagePlayerActivity() {
		// Without a delegate, the player gets null.
		if (mDelegate!=null){
			return mDelegate.getConversationListViewActivity();
		}else{
			return null;
		}
	}

	@Override
	public void playerStatusChanged() {
		// Redraws every row so audio rows pick up the new play state from audioPlayState.
		mAdapter.notifyDataSetChanged();
	}
}
