/*
 * Dialog that shows either a read-only conversation list or a broadcast's detail list, depending
 * on which setDataSource overload is called; that overload hides the other list. Which list is
 * visible then decides where receiveNewMessage looks for new content: the conversation list
 * answers at once, the broadcast list answers later through its own callback.
 */
package com.elromex.live255.camera.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elromex.live255.R;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.widget.BroadcastSimpleDetailListView;
import com.elromex.live255.widget.ConversationListView;

public class RealtimeFeedbackDialog extends Dialog {
    
    private ConversationListView mConversationListView;
    private BroadcastSimpleDetailListView mBroadcastSimpleDetailListView;
    
    public RealtimeFeedbackDialog(Context context) {
        super(context, R.style.PlatoDialogSimple);
        setContentView(R.layout.dialog_realtime_feedback);
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        
        mConversationListView = (ConversationListView)findViewById(R.id.realtime_feedback_conversationListView);
        mBroadcastSimpleDetailListView = 
                (BroadcastSimpleDetailListView)findViewById(R.id.realtime_feedback_broadcastSimpleDetailListView);
    }
    
    public void setDataSource(PLTConversation conversation) {
        // Hiding the broadcast list is what later sends receiveNewMessage down the conversation
        // path.
        mBroadcastSimpleDetailListView.setVisibility(View.INVISIBLE);
        PLTConversation preConversation = mConversationListView.getConversation();
        // Setup runs only while the list reports no conversation. Once it holds one, later calls
        // skip all of this and keep the earlier conversation.
        if(preConversation == null) {
            // read only from cache.
            mConversationListView.readMessageFromCache(conversation);
            mConversationListView.setFocusable(true);
            mConversationListView.setFocusableInTouchMode(true);
            mConversationListView.initAudioMessagePlayer();
            mConversationListView.initSyncBroadcast(getContext());
            mConversationListView.initLoadingMoreData();
            mConversationListView.setReadOnlyMode(true);
        }
    }
    
    public void setDataSource(PLTBroadcast broadcast, Activity activity) {
        // Only the conversation list is hidden here. The broadcast list keeps whatever visibility
        // it already has.
        mConversationListView.setVisibility(View.INVISIBLE);
        mBroadcastSimpleDetailListView.setBroadcast(broadcast, activity);
    }
    
    /**
     * Must be called to release the broadcast sync started in setDataSource and both lists' audio
     * players.
     */
    public void onDestroy() {
        mConversationListView.destroySyncBroadcast(getContext());
        mConversationListView.releaseAudioPlayer();
        mBroadcastSimpleDetailListView.releaseAudioPlayer();
    }
    
    public void refresh() {
        // Only the conversation list's new-message flag is cleared; the broadcast list is left as
        // it is.
        mConversationListView.clearReceviewNewMessageFlag();
    }
    
    public interface Callback {
        public void onFinish(boolean hasNewMessage);
    }
    public void receiveNewMessage(final Callback callback) {
        // With a null callback nothing happens, and neither list is asked for new content.
        if(callback != null) {
            // When the broadcast list is INVISIBLE, the conversation list is asked directly and
            // the callback runs before this method returns.
            if (mBroadcastSimpleDetailListView.getVisibility() == View.INVISIBLE) {
                boolean hasNewMessage = mConversationListView.receiveNewMessage();
                callback.onFinish(hasNewMessage);
            } else {
                // Adapts the widget's own Callback type to this dialog's Callback. The full name
                // is needed because both types are called Callback. The outer callback runs
                // whenever loadNewComments finishes.
                mBroadcastSimpleDetailListView.loadNewComments(new com.elromex.live255.widget.BroadcastSimpleDetailListView.Callback() {
                    @Override
                    public void onFinish(boolean hasNewMessage) {
                        callback.onFinish(hasNewMessage);
                    }
                    
                });
            }
        }
    }
}
