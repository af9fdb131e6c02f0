/*
 * Shows a dialog for choosing phone numbers, either by ticking rows of the device's phone-contact
 * list or by typing a number. Choices live in the observable map mTags, keyed by phone number,
 * with the contact name or the typed number as the value. TagsObserver turns each map event into
 * UI changes: tag views in the strip, a list refresh so checkmarks follow the map, and showing or
 * hiding the send area. Clicking a tag or unticking a row only edits the map. Sending hands the
 * numbers to the listener and clears the map, or toasts each number when no listener is set.
 */
package com.elromex.live255.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.ui.CheckedImageView;
import com.elromex.live255.ui.StaticLayout;
import com.elromex.live255.utils.MapObservable;
import com.elromex.live255.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class ContactDialog extends Dialog implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	public interface OnSendButtonClickListener {
		void onSendButtonClick(List<String> list);
	}

	private View.OnClickListener mTagClick = new onClickTag();
	private StaticLayout mTagView;
	private ListView mContactListView;
	private boolean mIsSendButtonShowing = false;
	private Button mSendButton;
	/**
	 * Keyed by phone number, so one number maps to at most one label.
	 */
	private MapObservable<String, String> mTags = new MapObservable<String, String>();
	private MapObservable.Observer mObserver = new TagsObserver();

	private OnSendButtonClickListener mListener;

	public ContactDialog(Context context) {
		super(context, R.style.PlatoDialog);
		setContentView(R.layout.dialog_contact);
		setCancelable(false);
		// setCanceledOnTouchOutside(true) also makes the dialog cancelable again, so after these
		// two calls both the back key and an outside touch cancel it.
		setCanceledOnTouchOutside(true);
		setupViews();
		// Registered after setupViews so the tag strip and the list exist before any event
		// arrives.
		mTags.registerObserver(mObserver);
		mListener = null;
	}

	private void setupViews() {
		mTagView = (StaticLayout) findViewById(R.id.dialog_contact_tag_view);
		mContactListView = (ListView) findViewById(R.id.contact_listview);
		SimpleCursorAdapter adapter = getContactsListAdapter();
		mContactListView.setAdapter(adapter);
		mContactListView.setOnItemClickListener(this);
		findViewById(R.id.add_phone_number_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_phone_number_button: {
			EditText phoneNumberInput = (EditText) findViewById(R.id.dialog_contact_phone_number);
			String phoneNumber = phoneNumberInput.getText().toString();
			// Empty input is ignored. A typed number uses itself as its label.
			if (TextUtils.isEmpty(phoneNumber) == false) {
				mTags.put(phoneNumber, phoneNumber);
				phoneNumberInput.setText("");
				UIUtilities.collapseSoftKeyboard(getContext(), phoneNumberInput);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Wires the send button inside the stub area, then flips that area's visibility: it is shown
	 * if it was GONE and hidden otherwise. The flag is set true either way, and only the ADD
	 * branch calls this, and only while the flag is false.
	 */
	private void showSendButton() {
		View v = findViewById(R.id.stub);
		mSendButton = (Button) v.findViewById(R.id.dialog_contact_send_button);
		mSendButton.setOnClickListener(new onSendSms());
		if (v.getVisibility() == View.GONE) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
		mIsSendButtonShowing = true;
	}

	class onSendSms implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The keys are copied into a new list, so the listener's list is unaffected by the
			// clear that follows.
			List<String> phoneNumbers = new ArrayList<String>(
					mTags.getMap().keySet());
			if (null != mListener) {
				mListener.onSendButtonClick(phoneNumbers);
				mTags.clear();
			} else {
				for (String phoneNumber : phoneNumbers) {
					UIUtilities.showToast(getContext(),phoneNumber);
				}
			}
			// Dismissed in both branches. Without a listener the map is left as it was.
			dismiss();
		}
	}

	public void setOnSendButtonClickListener(OnSendButtonClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Column indices follow the projection in getContactsCursor: 1 is DISPLAY_NAME and 2 is
		// DATA1, the number. Reordering that projection breaks these reads.
		Cursor cur = (Cursor) mContactListView.getAdapter().getItem(position);
		String contactName = cur.getString(1);
		String number = cur.getString(2);
		CheckedImageView cv = (CheckedImageView) view
				.findViewById(R.id.add_contact);
		// The toggle changes this row's view at once. The map event then refreshes the list, and
		// getView sets every checkmark from the map again.
		cv.toggle();
		if (cv.isChecked()) {
			mTags.put(number, contactName);
		} else {
			mTags.remove(number);
		}
	}

	private void addTag(String contact, String phoneNumber) {
		View tagView = inflateTagView(contact, phoneNumber);
		tagView.setOnClickListener(mTagClick);
		StaticLayout.LayoutParams lp = new StaticLayout.LayoutParams(5, 5);
		// Appended at the end, so tags appear in the order they were added.
		mTagView.addView(tagView, mTagView.getChildCount(), lp);
	}

	private View inflateTagView(String contact, String phoneNumber) {
		TextView tagView = (TextView) LayoutInflater.from(getContext())
				.inflate(R.layout.tag, null);
		tagView.setText(contact);
		// The number is stored as the view tag. onClickTag reads it back, and removeTag finds the
		// view by it, taking the first match if two views share a number.
		tagView.setTag(phoneNumber);
		return tagView;
	}

	class onClickTag implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String key = (String) v.getTag();
			// Only the map entry is removed here; the tag view is removed by TagsObserver when it
			// handles the REMOVE event.
			mTags.remove(key);
		}
	}

	private void removeTag(String key) {
		View v = mTagView.findViewWithTag(key);
		mTagView.removeView(v);
	}

	private void refreshTagList() {
		((SimpleCursorAdapter) mContactListView.getAdapter())
				.notifyDataSetChanged();
	}

	private SimpleCursorAdapter getContactsListAdapter() {
		Cursor cursor = getContactsCursor();
		String[] from = { CommonDataKinds.Phone.DISPLAY_NAME,
				CommonDataKinds.Phone.DATA1 };
		SimpleCursorAdapter adapter = new ContactCursorAdapter(getContext(),
				R.layout.row_contact, cursor, from, new int[] {
						R.id.name_entry, R.id.number_entry });
		return adapter;
	}

	class ContactCursorAdapter extends SimpleCursorAdapter {

		public ContactCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			String phoneNumber = (String) ((TextView) v
					.findViewById(R.id.number_entry)).getText();
			CheckedImageView cv = (CheckedImageView) v
					.findViewById(R.id.add_contact);
			// The check state comes from the map on every bind, so a recycled row never keeps
			// another row's checkmark.
			cv.setChecked(mTags.containsKey(phoneNumber));
			return v;
		}
	}

	private Cursor getContactsCursor() {
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { CommonDataKinds.Phone._ID,
				CommonDataKinds.Phone.DISPLAY_NAME,
				CommonDataKinds.Phone.DATA1 };
		// A null selection returns every phone row, so a contact with three numbers appears three
		// times.
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE;
		return getContext().getContentResolver().query(uri, projection,
				selection, selectionArgs, sortOrder);
	}

	class TagsObserver extends MapObservable.Observer {

		@Override
		public void onEvent(MapObservable.Event e) {
			switch (e.getType()) {
			case ADD:
				// The event value is the label and the key is the number. The first ADD shows the
				// send area and the tag strip.
				addTag((String) e.getValue(), (String) e.getKey());
				refreshTagList();
				if (!mIsSendButtonShowing) {
					showSendButton();
				}
				if (mTagView.getVisibility() == View.GONE) {
					mTagView.setVisibility(View.VISIBLE);
				}
				break;
			case REMOVE:
				removeTag((String) e.getKey());
				refreshTagList();
				// The send area and the strip are hidden only once the last entry is gone.
				if (mTags.getMap().isEmpty() && mIsSendButtonShowing) {
					View tools = findViewById(R.id.stub);
					tools.setVisibility(View.GONE);
					mIsSendButtonShowing = false;
					mTagView.setVisibility(View.GONE);
				}
				break;
			case CLEAR: {
				View tools = findViewById(R.id.stub);
				tools.setVisibility(View.GONE);
				mIsSendButtonShowing = false;
				mTagView.setVisibility(View.GONE);
				break;
			}
			default:
				break;
			}
		}
	}

}
