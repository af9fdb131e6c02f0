/*
 * Lays out six entry tiles in a three-column grid and forwards taps on four of them to an optional
 * delegate. init builds the tiles in order, fills in their labels, icons and backgrounds, then
 * attaches the listeners. The owner later calls relayoutEntryButton to give every tile the same
 * width, and sets mDelegate to receive the tap callbacks. A tap made while no delegate is set is
 * dropped.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;

public class MessageSendMoreView extends GridLayout {

	/**
	 * Three columns with six tiles gives two rows.
	 */
	private final int mColumnCount = 3;

	/**
	 * Public and nullable; each listener that calls it checks for null first.
	 */
	public MessageSendMoreViewDelegate mDelegate;
	private MessageMoreEntryButton mBigVideoEntryButton;
	private MessageMoreEntryButton mPickCameraPhotoEntryButton;
	private MessageMoreEntryButton mPickLibraryPhotoEntryButton;
	private MessageMoreEntryButton mNamecardEntryButton;
	private MessageMoreEntryButton mScanBarcodeEntryButton;
	private MessageMoreEntryButton mEmailEntryButton;

	public MessageSendMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public MessageSendMoreView(Context context) {
		this(context, null);
	}

	/**
	 * Sets one width on all six tiles. For example, an owner with a 1080-pixel-wide grid could
	 * pass 360 so that three tiles fill a row. The casts hold because each tile was added without
	 * params and so got GridLayout default params.
	 */
	public void relayoutEntryButton(int entryWidth) {
		LayoutParams bigVideoParams = (LayoutParams) mBigVideoEntryButton.getLayoutParams();
		bigVideoParams.width = entryWidth;
		mBigVideoEntryButton.setLayoutParams(bigVideoParams);

		LayoutParams cameraPhotoParams = (LayoutParams) mPickCameraPhotoEntryButton.getLayoutParams();
		cameraPhotoParams.width = entryWidth;
		mPickCameraPhotoEntryButton.setLayoutParams(cameraPhotoParams);

		LayoutParams libraryPhotoParams = (LayoutParams) mPickLibraryPhotoEntryButton.getLayoutParams();
		libraryPhotoParams.width = entryWidth;
		mPickLibraryPhotoEntryButton.setLayoutParams(libraryPhotoParams);

		LayoutParams scanBarcodeParams = (LayoutParams) mScanBarcodeEntryButton.getLayoutParams();
		scanBarcodeParams.width = entryWidth;
		mScanBarcodeEntryButton.setLayoutParams(scanBarcodeParams);

		LayoutParams namecardParams = (LayoutParams) mNamecardEntryButton.getLayoutParams();
		namecardParams.width = entryWidth;
		mNamecardEntryButton.setLayoutParams(namecardParams);

		LayoutParams emailParams = (LayoutParams) mEmailEntryButton.getLayoutParams();
		emailParams.width = entryWidth;
		mEmailEntryButton.setLayoutParams(emailParams);
	}

	private void init(Context context) {
		setColumnCount(mColumnCount);

		// The order of adding fixes grid positions: big video, library photo and camera photo fill
		// the first row, then namecard, scan barcode and email fill the second.
		mBigVideoEntryButton = new MessageMoreEntryButton(context);
		mBigVideoEntryButton.mEntryTextView.setText(R.string.conversation_bigvideo);
		// Overrides the default label colour that the tile sets on itself.
		mBigVideoEntryButton.mEntryTextView.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
		addView(mBigVideoEntryButton);

		mPickLibraryPhotoEntryButton = new MessageMoreEntryButton(context);
		mPickLibraryPhotoEntryButton.mEntryTextView.setText(R.string.conversation_select_photo);
		mPickLibraryPhotoEntryButton.mEntryTextView.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
		addView(mPickLibraryPhotoEntryButton);

		mPickCameraPhotoEntryButton = new MessageMoreEntryButton(context);
		mPickCameraPhotoEntryButton.mEntryTextView.setText(R.string.conversation_capture_photo);
		mPickCameraPhotoEntryButton.mEntryTextView.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
		addView(mPickCameraPhotoEntryButton);

		mNamecardEntryButton = new MessageMoreEntryButton(context);
		mNamecardEntryButton.mEntryTextView.setText(R.string.conversation_namecard);
		mNamecardEntryButton.mEntryTextView.setTextColor(getResources().getColorStateList(R.color.color_4b8ff9a10));
		addView(mNamecardEntryButton);

		// These last two tiles get no label text here, only an icon and a background.
		mScanBarcodeEntryButton = new MessageMoreEntryButton(context);
		addView(mScanBarcodeEntryButton);

		mEmailEntryButton = new MessageMoreEntryButton(context);
		addView(mEmailEntryButton);

		addImageResource();
		addClickListener();
	}

	/**
	 * Each listener reaches the delegate only if one is set at tap time, so mDelegate can be
	 * assigned or replaced after construction.
	 */
	private void addClickListener() {
		mBigVideoEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.touchBigVideoButton();
				}
			}
		});

		mPickCameraPhotoEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.touchPickCameraPhotoButton();
				}
			}
		});

		mPickLibraryPhotoEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.touchLibraryPhotoButton();
				}
			}
		});

		mNamecardEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.touchNamecardButton();
				}
			}
		});

		mScanBarcodeEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {

				}
			}
		});

		mEmailEntryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * The first four tiles get a normal and a pressed drawable through UIUtilities; the namecard
	 * tile uses the second normal drawable. The last two tiles get a single background with no
	 * pressed drawable.
	 */
	@SuppressWarnings("deprecation")
	private void addImageResource() {
		UIUtilities.setViewBackgroundResource(mBigVideoEntryButton,
				R.drawable.messagesendmoreview_entrybutton_normal1, R.drawable.messagesendmoreview_entrybutton_pressed);
		mBigVideoEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_bigvideo_button);

		UIUtilities.setViewBackgroundResource(mPickCameraPhotoEntryButton,
				R.drawable.messagesendmoreview_entrybutton_normal1, R.drawable.messagesendmoreview_entrybutton_pressed);
		mPickCameraPhotoEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_cameraphoto_button);

		UIUtilities.setViewBackgroundResource(mPickLibraryPhotoEntryButton,
				R.drawable.messagesendmoreview_entrybutton_normal1, R.drawable.messagesendmoreview_entrybutton_pressed);
		mPickLibraryPhotoEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_libraryphoto_button);

		UIUtilities.setViewBackgroundResource(mNamecardEntryButton,
				R.drawable.messagesendmoreview_entrybutton_normal2, R.drawable.messagesendmoreview_entrybutton_pressed);
		mNamecardEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_namecard_button);

		mScanBarcodeEntryButton.setBackgroundResource(R.drawable.messagesendmoreview_entrybutton_normal2);
		mScanBarcodeEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_email_button);

		mEmailEntryButton.setBackgroundResource(R.drawable.messagesendmoreview_entrybutton_normal2);
		mEmailEntryButton.mEntryImageView.setImageResource(R.drawable.conversation_send_email_button);
	}

	/**
	 * Callbacks that the grid's owner implements; the click listeners above invoke the first four
	 * from the UI thread.
	 */
	public interface MessageSendMoreViewDelegate {

		/**
		 * Called when the big video tile is tapped.
		 */
		void touchBigVideoButton();

		void touchPickCameraPhotoButton();

		void touchLibraryPhotoButton();

		void touchNamecardButton();

		void touchScanBarcodeButton();

	}
}
