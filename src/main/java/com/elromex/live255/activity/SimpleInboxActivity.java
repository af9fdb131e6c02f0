/*
 * Shows a forwarding inbox: a list built from the cached conversations, where a conversation or a
 * contact-picker row can be chosen. onCreate first stores the publish and message ids from the
 * launching intent, and then builds the views. Choosing a conversation opens ConversationActivity
 * at once. Choosing the picker row starts contact selection, and onActivityResult turns the chosen
 * contacts or group into an existing or new conversation. Every path that reaches
 * ConversationActivity passes on the same two stored ids so the target screen knows what to
 * forward.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.SimpleInboxAdapter;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.SelectContactUtils;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;

/**
 * 转发的收件箱。
 */
public class SimpleInboxActivity extends Activity
{
    /**
     * Passed to the contact picker and checked in onActivityResult, so only results from that
     * picker are handled.
     */
    public static final int SelectContacts_RequestCode = 500;
    public static final String EXTRA_PUBLISHID = "com.elromex.android.activity.EXTRA_PID";
    public static final String EXTRA_MESSAGEID = "com.elromex.android.activity.EXTRA_MID";
    
    /**
     * Read once in onCreate and forwarded unchanged with every conversation launch; a missing
     * extra leaves 0, since Bundle.getInt defaults to 0.
     */
    private int mPId;
    private int mMId;
    
    private ListView mSimpleInboxListView;
    
    private SimpleInboxAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.simpleinbox_activity);
                
        // The launching intent must carry an extras bundle, otherwise getExtras returns null and
        // this line throws.
        mPId = getIntent().getExtras().getInt(EXTRA_PUBLISHID);
        mMId = getIntent().getExtras().getInt(EXTRA_MESSAGEID);

        setupViews();
    }

    
    private void setupViews()
    {
        initActionBarView();
        
        mSimpleInboxListView = (ListView)findViewById(R.id.simpleInboxListView);
        
        // The list starts empty and stays empty when the cache returns null, so the adapter never
        // receives a null list.
        ArrayList<PLTConversation> arrayList = new ArrayList<PLTConversation>();
        if(PLTConversation.readFromCache() != null)
        {            
            arrayList.addAll(PLTConversation.readFromCache());
        }
        
        mAdapter = new SimpleInboxAdapter(this, arrayList);
        mSimpleInboxListView.setAdapter(mAdapter);

        initItemOnClick();
    }
    
    private void initActionBarView()
    {
        ActionBarView actionBarView = (ActionBarView) findViewById(R.id.simpleInboxActionBarView);
        // The right button is made invisible rather than gone, so it still takes its space in the
        // bar layout.
        actionBarView.mRightButton.setVisibility(View.INVISIBLE);
        actionBarView.mTitleTextView.setText(R.string.message_forward);
        
        actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0)
            {
                SimpleInboxActivity.this.finish();
            }});
    }
    
    private void initItemOnClick()
    {
        mSimpleInboxListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // The adapter mixes item types: a Boolean item stands for the contact-picker row
                // and a PLTConversation for a cached conversation; any other type or a null item
                // is ignored.
                Object object = mAdapter.getItem(position);
                if (object != null)
                {
                    // 根据类型打开不同的Activity
                    if (object instanceof Boolean)
                    {
                        clickPickContactItem();
                    }
                    else if (object instanceof PLTConversation)
                    {
                        PLTConversation convsation = (PLTConversation) object;
                        clickConversationItem(convsation);
                    }

                }
            }
        });

    }

    private void clickConversationItem(PLTConversation convsation)
    {
        launchConversationActivity(convsation);
    }

    private void clickPickContactItem()
    {
        SelectContactUtils.startSelectContactActivityResult(this, null,
                true,
                SelectContacts_RequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both checks are needed: a cancelled picker or a result for another request code does
        // nothing.
        if (resultCode == RESULT_OK && requestCode == SelectContacts_RequestCode)
        {
            if (data != null && data.getExtras() != null)
            {
                PLTConversation convsation = null;
                Bundle bundle = data.getExtras();
                // A contact list in the result means individual people were picked; its absence
                // means a group may have been picked instead.
                ArrayList<ContactModel.FriendItem> selectContactList = (ArrayList<ContactModel.FriendItem>) bundle.get("com.elromex.live255.contact.select_result_list");
                if (selectContactList != null)
                {
                    // An existing conversation is looked up only for exactly one or two contacts;
                    // for three or more, or when no match is found, a new one is built below.
                    if (selectContactList.size() == 1)
                    {
                        ContactModel.FriendItem item = selectContactList.get(0);
                        String uid = item.getFriendId();
                        // Friend ids arrive as strings, so a non-numeric id makes Integer.valueOf
                        // throw NumberFormatException.
                        convsation = ConversationUtils.getLastestConversation(Integer.valueOf(uid));
                    }
                    else if(selectContactList.size() == 2)
                    {
                        ContactModel.FriendItem item0 = selectContactList.get(0);
                        String uid0 = item0.getFriendId();      
                        ContactModel.FriendItem item1 = selectContactList.get(1);
                        String uid1 = item1.getFriendId();
                        convsation = ConversationUtils.getLastestConversation(Integer.valueOf(uid0),Integer.valueOf(uid1));
                    }
                    
                    if (convsation == null)
                    {
                        // The new conversation holds all selected ids after normalizeParticipants
                        // and is owned by the current user; an empty list gives a conversation
                        // with no participants.
                        convsation = new PLTConversation();
                        
                        ArrayList<Integer> participantIds = new ArrayList<Integer>();
                        for (ContactModel.FriendItem item : selectContactList)
                        {
                            String uid = item.getFriendId();
                            participantIds.add(Integer.valueOf(uid));
                        }
                        
                        convsation.setParticipantIds(ConversationUtils.normalizeParticipants(participantIds));
                        convsation.setOwner(PLTUser.getCurrentUser());
                    }
                }
                else
                {
                    // 0 is the default when no group was picked, so only a positive id leads to a
                    // conversation.
                    int groupId = bundle.getInt("com.elromex.live255.contact.select_result_group",0);
                    if(groupId > 0)
                    {
                        convsation = ConversationUtils.getLastGroupInternalConversation(groupId);
                        
                        if (convsation == null)
                        {
                            convsation = new PLTConversation();
                            
                            ArrayList<Integer> participantIds = new ArrayList<Integer>();
                            // The group id itself is the only participant and, unlike contact ids,
                            // is not passed through normalizeParticipants.
                            participantIds.add(groupId);
                            convsation.setOwner(PLTUser.getCurrentUser());
                            convsation.setParticipantIds(participantIds);                            
                        }
                    }
                }

                // Stays null only when neither a contact list nor a positive group id came back,
                // and then nothing is launched.
                if (convsation != null)
                {
                    launchConversationActivity(convsation);
                }
            }
        }
    }

    private void launchConversationActivity(PLTConversation convsation)
    {
        Intent intent = new Intent(this, ConversationActivity.class);
        // Putting the conversation into the intent requires PLTConversation to be Serializable or
        // Parcelable; the receiver reads these three keys, so their names must match on both
        // sides.
        intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", convsation);
        intent.putExtra("com.elromex.android.activity.EXTRA_FORWARD_PID",mPId);
        intent.putExtra("com.elromex.android.activity.EXTRA_FORWARD_MID",mMId);
        startActivity(intent);
    }

}
