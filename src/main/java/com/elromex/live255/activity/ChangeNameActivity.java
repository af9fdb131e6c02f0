/*
 * Edits one text value and returns it to the caller. The intent can supply the starting text, the
 * window title and a hint. Save returns the trimmed text with RESULT_OK under the same key used
 * for input, and Cancel finishes without setting a result. The keyboard opens with the screen, and
 * tapping the background layout hides it.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.elromex.live255.R;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TextImageButton;

public class ChangeNameActivity extends Activity{
	public static final String INTENT_CHANGE_NAME = "com.elromex.live255.change_name";
	public static final String INTENT_ACTIVITY_TITLE = "com.elromex.live255.activity.title";
	public static final String INTENT_EDITTEXT_HINT = "com.elromex.live255.edittext.hint";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name);
		setUpViews();
	}
	
	private void setUpViews(){
		final View registerLayout = findViewById(R.id.change_group_name);
		registerLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Tapping outside the edit field hides the soft keyboard.
				UIUtilities.collapseSoftKeyboard(getApplicationContext(), registerLayout);
			}
		});
		this.initActionBarView();
		final EditText editText = (EditText)findViewById(R.id.change_group_name_action);
		if (this.getIntent().hasExtra(INTENT_CHANGE_NAME)){
			String name = this.getIntent().getExtras().getString(INTENT_CHANGE_NAME);
			// An empty starting name leaves the field blank, so the hint stays visible.
			if (name.length() != 0){
				editText.setText(name);
				// Puts the cursor after the last character, so typing appends to the existing
				// name.
				editText.setSelection(name.length());
			}
		}
		if (this.getIntent().hasExtra(INTENT_EDITTEXT_HINT)){
			editText.setHint(this.getIntent().getExtras().getString(INTENT_EDITTEXT_HINT));
		}
		// Shows the keyboard on entry and resizes the window around it, so the field stays above
		// the keyboard.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	private void initActionBarView(){
		ActionBarView actionBarView = (ActionBarView)findViewById(R.id.changeNameActionBarView);
		actionBarView.mRightButton.setText(getResources().getString(R.string.save));

		final EditText editText = (EditText)findViewById(R.id.change_group_name_action);
		actionBarView.mRightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Trimming means a name of only spaces comes back as an empty string, which
				// callers such as CreateGroupActivity treat as no name.
				intent.putExtra(INTENT_CHANGE_NAME, editText.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
			}

		});

		// The title is read from INTENT_ACTIVITY_TITLE, but only when INTENT_CHANGE_NAME is also
		// present, so a caller must send both extras to get a title.
		if (getIntent().hasExtra(INTENT_CHANGE_NAME)){
			actionBarView.mTitleTextView.setText(getIntent().getExtras().getString(INTENT_ACTIVITY_TITLE));
		}

		actionBarView.mLeftButton.setText(getResources().getString(R.string.cancel));
		actionBarView
				.mLeftButton
				.changeButtonType(TextImageButton.TextImageButtonType.kTextImageButton_Default_Button);
		actionBarView
				.mLeftButton
				.setBackgroundDrawable(getResources()
						.getDrawable(
								R.drawable.actionbar_view_default_button));
		actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Finishing without setResult reports RESULT_CANCELED to the caller, so the old
				// name is kept.
				finish();
			}
		});

	}
}
