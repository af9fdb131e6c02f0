/*
 * Shows one broadcast and its comments in a pull-to-refresh list, and lets the user post text or
 * recorded audio comments and copy or delete existing ones. onCreate takes the broadcast from the
 * intent, fills the adapter from the local comment cache, then refreshes from the server.
 * Pull-down fetches comments newer than the newest known sequence number, and load-more fetches
 * older ones. Both go through loadComments, which saves each parsed comment and hands the list to
 * a callback. Adapter item 0 is the broadcast itself, so comment positions are offset by one
 * throughout. Audio recording is coordinated through an odd/even session counter shared by the
 * press, release and publish steps.
 */
package com.elromex.live255.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.BroadcastDetailAdapter;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.fragment.ActionBarConfigurer;
import com.elromex.live255.fragment.ActionBarConfigurerProxy;
import com.elromex.live255.mediamessage.AudioMessageHandler;
import com.elromex.live255.model.BroadcastComment;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTComment;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.service.ActionBarService;
import com.elromex.live255.utils.BroadcastUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.AudioRecordIndicatorView;
import com.elromex.live255.widget.CommentInputView;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own comment input callback, so sending text and pressing or releasing the record
 * button on the input view all arrive here.
 */
public class BroadcastDetailActivity extends ListActivity implements
        ActionBarConfigurer.ActionBarConfigurerFactory,
        CommentInputView.Callback{

    /**
     * Key of the serializable PLTBroadcast this screen requires; onCreate finishes at once when it
     * is absent.
     */
    public static final String EXTRA_BROADCAST = "com.elromex.live255.activity.BroadcastDetailActivity.EXTRA_BROADCAST";
    public static final String IS_SOMEONE_ROOM = "com.elromex.live255.activity.BroadcastDetailActivity.IS_SOMEONE_ROOM";


    /**
     * Limit on comments read from the cache. It is also the batch size at or above which a
     * newer-comments load is treated as possibly incomplete.
     */
    private static final int MAX_COMMENT_COUNT = 100;

    private BroadcastDetailAdapter mAdapter;
    private PLTBroadcast mBroadcast;
    private CommentInputView mInputView;
    private AudioRecordIndicatorView mAudioRecordIndicatorView;
    private AudioMessageHandler mAudioMessageHandler;
    /**
     * Session counter for audio recording. A press moves it to an odd value and a release moves it
     * back to even; for example 0 becomes 1 when recording starts and 2 when it stops.
     */
    private int mAudioSessionNumber = 0;
    /**
     * Wall-clock time of the last record press, used to measure recording length on finish and on
     * release.
     */
    private long mAudioRecordStartTimeMS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_detail);
        mInputView =  (CommentInputView)findViewById(android.R.id.input);
        mInputView.setCallback(this);
        Drawable separatorColor = new ColorDrawable(getResources().getColor(R.color.color_ecececa10));
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
        getListView().setDivider(separatorColor);
        getListView().setDividerHeight(separatorHeight);

        // Finishing inside onCreate means onDestroy follows without onResume or onPause, which is
        // why only onDestroy checks for a missing adapter.
        if (!getIntent().hasExtra(EXTRA_BROADCAST)){
            finish();
        }
        else{
            mBroadcast = (PLTBroadcast) getIntent().getExtras().getSerializable(EXTRA_BROADCAST);
            mAdapter = new BroadcastDetailAdapter(this, (TextView) findViewById(R.id.measure_lines_label), false);
            mAdapter.setSubject(mBroadcast);
            getListView().setAdapter(mAdapter);
            getListView().setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadNewComments(new LoadCommentCallback() {
                        @Override
                        public void onSuccess(List<PLTComment> result) {
                            // true marks results of a refresh; the load-more path below passes
                            // false for older comments.
                            mAdapter.addComment(BroadcastUtils.convertPTLCommentsToBroadcastComments(result), true);
                            getListView().onRefreshComplete();
                        }

                        @Override
                        public void onFailure() {
                            getListView().onRefreshComplete();
                        }
                    });
                }
            });
            getListView().setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Only the subject is shown, there are no comments yet
                    if (mAdapter.getCount() == 1){
                        getListView().onLoadMoreComplete();
                        pullToRefresh();
                        return;
                    }
                    loadOldComments(new LoadCommentCallback() {
                        @Override
                        public void onSuccess(List<PLTComment> result) {
                            mAdapter.addComment(BroadcastUtils.convertPTLCommentsToBroadcastComments(result), false);
                            getListView().onLoadMoreComplete();
                        }

                        @Override
                        public void onFailure() {
                            getListView().onLoadMoreComplete();
                        }
                    });
                }
            });

            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Always dismiss the keyboard when scroll the list
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        UIUtilities.collapseSoftKeyboard(BroadcastDetailActivity.this, mInputView);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Cached comments appear first, and the refresh then asks the server only for what is
            // newer than the cache.
            readFromCache();
            pullToRefresh();
            // Long-pressing a list row opens the copy/delete menu built in onCreateContextMenu.
            registerForContextMenu(getListView());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        configureActionBar();
        // A new indicator view and audio handler are created on every resume. They must be paired
        // with the removal in onPause, or each resume would add another window view.
        attachRecorderIndicator();
    }

    @Override
    protected void onPause() {
        // Stops any comment audio playing so it does not continue while the screen is hidden.
        mAdapter.stopPlayerOnPause();
        detachRecorderIndicator();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Without a broadcast the screen finished in onCreate and has no adapter.
        if (mAdapter != null) {
            mAdapter.releaseAudioPlayer();
        }
        super.onDestroy();
    }

    //---------------- Context menu -----------------//
    private boolean canRemove(PLTComment comment) {
        return PLTUser.isLoginUser(mBroadcast.getOwner()) || PLTUser.isLoginUser(comment.getUser());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // List positions include the list's header views, and the next position after them is the
        // broadcast itself. Only rows past both map to comments, at adapter index position - 1.
        if (info.position >= (getListView().getHeaderViewsCount() + 1)) {
            // Here, we disable the context menu for the ListView's header and subject
            PLTComment comment = (PLTComment) mAdapter.getItem(info.position - 1);
            if (comment.getType() == PLTComment.PLTCommentType.TEXT) {
                inflater.inflate(R.menu.broadcast_detail_context_menu_text, menu);
                // For text comments the user may not remove, the second entry of the text menu is
                // dropped and only the rest stay.
                if (!canRemove(comment)) {
                    menu.removeItem(menu.getItem(1).getItemId());
                }
            }
            else if (comment.getType() == PLTComment.PLTCommentType.AUDIO){
                // Audio comments get a menu only when removable; comments of any other type get no
                // menu at all.
                if (canRemove(comment))
                    inflater.inflate(R.menu.broadcast_detail_context_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handle = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The same header-and-subject guard as in onCreateContextMenu. Rows above it report
        // handled without calling the superclass.
        if (info.position >= (getListView().getHeaderViewsCount() + 1)) {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.delete:
                    deleteComment(info.position);
                    break;
                case R.id.copy:
                    copyComment(info.position);
                    break;
                default:
                    handle = super.onContextItemSelected(item);
            }
        }

        return handle;
    }

    private void deleteComment(int position) {
        // The list position is shifted by one to the adapter index, as in the context menu.
        final BroadcastComment comment = (BroadcastComment) mAdapter.getItem(position - 1);
        // Like entries are never deleted through this path; the call simply does nothing for them.
        if (comment.getType() != PLTComment.PLTCommentType.LIKE) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.remove_warning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BroadcastAPIClient.instance().removeComment(comment.getTargetId(), comment.getSequenceNumber(),
                                    new ResponseHandler() {
                                        @Override
                                        public void onSuccess(JSONObject json) {
                                            // Removal from the list and from local storage happens
                                            // only after the server confirms. On failure the
                                            // comment stays and an error message is shown.
                                            mAdapter.removeComment(comment);
                                            comment.remove();
                                        }

                                        @Override
                                        public void onFailure(JSONObject json) {
                                            APIErrorHandler.showErrorMsg(getApplicationContext(), json, "");
                                        }
                                    });
                        }
                    })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
        }
    }

    private void copyComment(int position) {
        BroadcastComment comment = (BroadcastComment) mAdapter.getItem(position - 1);
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies only the comment's text content to the clipboard.
        cm.setText(comment.getContent());
    }







    private void readFromCache(){
        // Reads at most MAX_COMMENT_COUNT cached comments for this broadcast's object id.
        List<PLTComment> comments = PLTComment.readFromCache(mBroadcast.getObjectId(), MAX_COMMENT_COUNT);
        mAdapter.addComment(BroadcastUtils.convertPTLCommentsToBroadcastComments(comments));
    }

    public  void loadNewComments(final LoadCommentCallback callback){
        // Scans from the top for the first comment with a positive sequence number, skipping
        // unsent comments that still have 0. For example, rows [subject, unsent 0, 57, 55] give
        // afterSeq 57. If no comment has a positive number, seq ends as 0 and the load has no
        // lower bound.
        int seq = 0;
        if (mAdapter.getCount() > 1){
            for (int i = 1; i < mAdapter.getCount(); i++){
                BroadcastComment b = (BroadcastComment)mAdapter.getItem(i);
                seq = b.getSequenceNumber();
                if (seq > 0){
                    break;
                }
            }
        }
        loadComments(0, seq, callback);
    }

    public void loadOldComments(final LoadCommentCallback callback){
        // Scans from the bottom for the last positive sequence number. The rows [subject, 57, 55,
        // unsent 0] give beforeSeq 55, the oldest comment loaded so far.
        int seq = 0;
        if (mAdapter.getCount() > 1){
            for (int i = mAdapter.getCount() - 1; i > 0; i--){
                BroadcastComment b = (BroadcastComment)mAdapter.getItem(i);
                seq = b.getSequenceNumber();
                if (seq > 0){
                    break;
                }
            }
        }
        loadComments(seq, 0, callback);
    }


    /**
     * Only one of beforeSeq and afterSeq is non-zero from the callers here; 0 means no bound on
     * that side.
     */
    private void loadComments(final int beforeSeq, final int afterSeq, final LoadCommentCallback callback){
        BroadcastAPIClient.instance().loadBroadcastComments(
                        mBroadcast.getObjectId(), beforeSeq, afterSeq, new ResponseHandler(){

                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONArray jsonArray = Json.getJSONArray(json, "messages");
                        if (afterSeq > 0 && jsonArray.length() >= MAX_COMMENT_COUNT){
                            // The latest messages may not all have been loaded, so the cached broadcasts are cleared
                            PLTBroadcast.clear();
                        }

                        ArrayList<PLTComment> result = new ArrayList<>();

                        // Each comment is saved locally before the callback runs, so the next
                        // readFromCache sees it.
                        for (int i = 0; i< jsonArray.length(); i++){
                            JSONObject jsonObject = Json.getJSONObject(jsonArray, i);
                            PLTComment comment = new PLTComment();
                            comment.setValuesFromJson(jsonObject);
                            comment.save();
                            result.add(comment);
                        }

                        callback.onSuccess(result);

                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        callback.onFailure();
                    }
                });
    }






    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new ActionBarConfigurer() {
            @Override
            public String getTitle(TextView titleView) {
                return null;
            }

            @Override
            public View getRightButton(LayoutInflater inflater, ViewGroup container) {
                return  null;
            }

            @Override
            public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
                return  UIUtilities.newActionBarBackButton(BroadcastDetailActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            @Override
            public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
                return  null;
            }
        };
    }

    @Override
    public PullToRefreshListView getListView() {
        // The layout's list must be a PullToRefreshListView; any other list type makes this cast
        // throw.
        return (PullToRefreshListView)super.getListView();
    }


    private void pullToRefresh() {
        // Skips the request while a refresh is already running, so two loads of the same newer
        // range never overlap.
        if(!getListView().isRefreshing()){
            // Shows the refresh indicator for a refresh started from code; onRefreshComplete hides
            // it on either outcome.
            getListView().setRefreshing();
            loadNewComments(new LoadCommentCallback() {
                @Override
                public void onSuccess(List<PLTComment> result) {
                    mAdapter.addComment(BroadcastUtils.convertPTLCommentsToBroadcastComments(result), true);
                    getListView().onRefreshComplete();
                }

                @Override
                public void onFailure() {
                    getListView().onRefreshComplete();
                }
            });
        }
    }

    private void configureActionBar() {
        // The configurer is attached first, then the service builds the action bar view from it.
        ActionBarService.getInstance(this).attach(new ActionBarConfigurerProxy(getActionBarConfigurer()));
        View actionBar = findViewById(R.id.action_bar);
        ActionBarService.getInstance(this).configureActionBar(actionBar);
    }

    private void attachRecorderIndicator() {
        mAudioRecordIndicatorView = new AudioRecordIndicatorView(this);
        // The indicator starts in the unknown state until the audio handler drives it.
        mAudioRecordIndicatorView.setAudioRecordIndicatorState(
                AudioRecordIndicatorView.AudioRecordIndicatorState.AudioRecordIndicator_Unkown);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The view floats in an application-level window above the activity. FLAG_ALT_FOCUSABLE_IM
        // keeps it from interacting with the soft keyboard, and TRANSLUCENT allows see-through
        // pixels.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);

        wm.addView(mAudioRecordIndicatorView,lp);
        // The audio handler is bound to this indicator, so a new handler is needed whenever the
        // indicator is recreated.
        mAudioMessageHandler = new AudioMessageHandler(this, mAudioRecordIndicatorView, null);
    }

    private void detachRecorderIndicator() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.removeView(mAudioRecordIndicatorView);
    }



    @Override
    public void onClickSendButton(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Sequence number 0 marks the comment as not yet known to the server, which is why the
            // newer/older scans skip it.
            PLTComment comment = new PLTComment();
            comment.setSequenceNumber(0);
            comment.setUser(PLTUser.getCurrentUser());
            comment.setContent(s);
            comment.setType(PLTComment.PLTCommentType.TEXT);
            comment.setUser(PLTUser.getCurrentUser());
            comment.setCreatedAt(new Date());
            comment.setTargetId(mBroadcast.getObjectId());

            final BroadcastComment broadcastComment = new BroadcastComment(comment);
            // The comment is shown at once, before the server replies; fakeCommentDidPublish later
            // marks it sent or failed.
            mAdapter.addFakeComment(broadcastComment, true);
            BroadcastAPIClient.instance().publishComment(mBroadcast.getObjectId(), s, new ResponseHandler(){

                @Override
                public void onSuccess(JSONObject json) {
                    // The server's JSON fills in fields such as the sequence number. Content, type
                    // and user are then set again from local values before saving.
                    broadcastComment.setValuesFromJson(json);
                    broadcastComment.setContent(s);
                    broadcastComment.setType(PLTComment.PLTCommentType.TEXT);
                    broadcastComment.setUser(PLTUser.getCurrentUser());
                    broadcastComment.save();
                    mAdapter.fakeCommentDidPublish(broadcastComment, true);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.showErrorMsg(BroadcastDetailActivity.this, json, "");
                    mAdapter.fakeCommentDidPublish(broadcastComment, false);
                }
            });
        }
    }


    @Override
    public void onPressAudioRecordButton() {
        // Nothing happens, and the counter stays unchanged, when the handler cannot prepare to
        // record.
        if(mAudioMessageHandler.prepareStartSpeak())
        {
            // Keeps the screen on while recording; onReleaseAudioRecordButton clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Stops comment playback so it does not play during the recording.
            stopMediaPlayer();
            mAudioRecordStartTimeMS = System.currentTimeMillis();
            // The counter becomes odd here, which onReleaseAudioRecordButton reads as recording in
            // progress.
            final int sessionNum = ++mAudioSessionNumber;

            mAudioMessageHandler.startSpeak(UUID.randomUUID().toString(), sessionNum, new AudioMessageHandler.Callback() {
                @Override
                public void onFinish(boolean succ) {
                    if (succ) {
                        long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;

                        // Recordings shorter than 1100 ms are published only after the remaining time has passed
                        if (msDuration < 1100) {
                            // For example, a 400 ms recording waits 1100 - 400 = 700 ms on a
                            // background thread. Publishing then runs on the main thread in
                            // onPostExecute.
                            final long delayInMilliseconds = 1100 - msDuration;
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        Thread.sleep(delayInMilliseconds);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    addAudioCommentAsync(sessionNum);
                                }
                            }.execute();
                        }

                        // If recording time is long enough, publish data immediately
                        else if (sessionNum == mAudioSessionNumber) {
                            addAudioCommentAsync(sessionNum);
                        }
                    }

                }
            });
        }
    }


    private void stopMediaPlayer(){
        mAdapter.stopPlayerOnPause();
    }



    @Override
    public void onReleaseAudioRecordButton() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An odd session number means a recording is in progress
        if ((mAudioSessionNumber & 1) == 1) {
            long msDuration = System.currentTimeMillis() - mAudioRecordStartTimeMS;
            // Stops the current odd session and then makes the counter even. The boolean is true
            // only for recordings of at least 1000 ms.
            mAudioMessageHandler.stopSpeak(mAudioSessionNumber++, msDuration >= 1000);
            // Refreshes the list so rows change after recording stops.
            mAdapter.notifyDataSetChanged();
        }
    }

    private boolean addAudioCommentAsync(final int sessionNum){
        boolean started = false;

        // Returns false, sending nothing, when the handler has nothing ready to publish for this
        // session.
        if (mAudioMessageHandler.preparePublishAudioMsg(sessionNum)) {
            BroadcastAPIClient.instance().publishAudioComment(mBroadcast.getObjectId(), new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The url_w field of the server reply is handed to the audio handler as the
                    // publish address for the recorded data.
                    String publishUrl = Json.getString(json, "url_w");

                    PLTComment comment = new PLTComment();
                    comment.setValuesFromJson(json);
                    comment.setType(PLTComment.PLTCommentType.AUDIO);
                    comment.setContent(getResources().getString(R.string.media_audio));
                    comment.setUser(PLTUser.getCurrentUser());
                    comment.save();

                    // The comment is added to the list before the audio data itself is handed off
                    // for publishing.
                    mAdapter.addComment(new BroadcastComment(comment), true);

                    mAudioMessageHandler.publishAudioMsg(sessionNum, publishUrl,
                            sessionNum == mAudioSessionNumber);
                }

                @Override
                public void onFailure(JSONObject json) {
                    // A failed publish request ends the recording through the release path, which
                    // acts only while the counter is odd.
                    onReleaseAudioRecordButton();
                }
            });

            started = true;
        }

        return started;
    }






    /**
     * Results passed to onSuccess have already been saved locally by loadComments.
     */
    interface LoadCommentCallback{
        void onSuccess(List<PLTComment> result);
        void onFailure();
    }
}
