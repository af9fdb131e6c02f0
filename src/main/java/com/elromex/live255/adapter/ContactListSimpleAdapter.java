/*
 * Extends SimpleAdapter to show contact rows from a list of string-keyed maps, with a custom
 * ViewBinder for the avatar, text fields and add button. The binder finds a row's user id by
 * matching its avatar URL against the data, shows a default avatar for that id and asks the
 * supplied AvatarLoader for the real image, applying it only if the view still wants that URL.
 * getView lets SimpleAdapter bind first, then sets the add button's visibility, stored id and
 * position, and click handler, and shows a default avatar when none is cached. When a delegate
 * exists it also caps the screen name's width so it fits beside the attribute text and button.
 */
package com.elromex.live255.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ContactAddButton;
import com.elromex.live255.widget.NetworkImageView;

import java.util.List;
import java.util.Map;

public class ContactListSimpleAdapter extends SimpleAdapter {

    static final String TAG = "ContactListSimpleAdapter";

    /**
     * Receives add button clicks with the row's contact id and position, and supplies the Activity
     * used for resources and display size.
     */
    public interface AddButtonClickDelegate {
        void clickButton(String id, int position);

        Activity getActivity();
    }

    /**
     * Loads the avatar for a URL and user id and reports the result to the given handler.
     */
    public interface AvatarLoader {
        void loadAvatar(final String avatarUrl, final String uid,
                final TimelineUtils.NetImageHandler asyncImageHandle);
    }

    private List<? extends Map<String, ?>> mData;
    private AddButtonClickDelegate mDelegate;
    private AvatarLoader mAvatarLoader;

    public ContactListSimpleAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from, int[] to,
            AddButtonClickDelegate delegate, AvatarLoader avatarLoader) {
        super(context, data, resource, from, to);

        mData = data;
        mDelegate = delegate;
        mAvatarLoader = avatarLoader;

        final ViewBinder viewBinder = new ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String representation) {
                // Returning true means the view was fully bound here; false lets SimpleAdapter
                // apply its own default binding.
                switch (view.getId()) {
                case R.id.contactListViewAvatarImageView:
                    final NetworkImageView iv = ((NetworkImageView) view);
                    if (!TextUtils.isEmpty(representation)) {
                        String userId = null;
                        final String avatarUrl = representation;
                        // Linear search for the first row whose avatar URL equals this one; rows
                        // sharing an avatar URL all resolve to that first row's id.
                        for (Map<String, ?> m: mData) {
                            String avatar = (String)m.get("avatar");
                            if (!TextUtils.isEmpty(avatar) && avatar.equals(avatarUrl)) {
                                userId = (String)m.get("id");
                                break;
                            }
                        }
                        // With no matching row the avatar view keeps whatever it showed before,
                        // and the binder still reports it as handled.
                        if (userId == null) {
                            break;
                        }
                        iv.setImageUrl(representation);
                        // The "id" value must be a decimal string, since Integer.valueOf throws
                        // NumberFormatException otherwise.
                        final int defaultBitmapRes = ImageUtil
                                .getDefaultAvatarImageResId(Integer.valueOf(userId));
                        iv.setImageResource(defaultBitmapRes);

                        mAvatarLoader.loadAvatar(avatarUrl, userId,
                                new TimelineUtils.NetImageHandler() {
                                    @Override
                                    public void onSuccess(Bitmap bitmap) {
                                        if (bitmap != null) {
                                            // Views are recycled, so the loaded bitmap is applied
                                            // only while the view's URL still matches the one
                                            // requested; a null bitmap is ignored.
                                            if (iv.getImageUrl() != null
                                                    && iv.getImageUrl().equals(avatarUrl)) {
                                                iv.setImageBitmap(bitmap);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode) {
                                    }
                                });
                    } else {
                        // Clearing the URL makes a pending load for this view's old avatar fail
                        // the match check, and the default for id 0 is shown.
                        iv.setImageUrl("");
                        iv.setImageResource(ImageUtil.getDefaultAvatarImageResId(0));
                    }
                    break;
                case R.id.contactListViewScreenNameTextView:
                    final TextView tv1 = (TextView) view;
                    tv1.setText(representation);
                    break;
                case R.id.contactListViewAttributeTextView:
                    final TextView tv2 = (TextView) view;
                    tv2.setText(representation);
                    break;
                case R.id.contactListViewChannelTextView:
                    final TextView tv3 = (TextView) view;
                    tv3.setText(representation);
                    break;
                case R.id.contactListViewAddButton:
                    final Button btn = (Button) view;
                    btn.setText(representation);
                    // After setting the text, returning false hands the button to SimpleAdapter's
                    // default binding as well.
                    return false;
                default:
                    return false;
                }
                return true;
            }
        };
        setViewBinder(viewBinder);
    }

    /**
     * Map keys under which callers store row values; ContactId and Avatar are the same keys the
     * binder reads as "id" and "avatar".
     */
    public final class ContactInfoItem {
        public static final String ScreenName = "screenName";

        public static final String Avatar = "avatar";

        public static final String AddButtonText = "addButtonText";

        public static final String Provider = "provider";

        public static final String Attribute = "attribute";

        public static final String ContactId = "id";

        public static final String IsGuestContact = "isGuestContact";

        public static final String Channel = "channel";

        public static final String ShowAddButton = "ShowAddButton";

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View v = super.getView(position, convertView, parent);

        final Map<String, ?> o = mData.get(position);
        final String contactId = (String) o.get(ContactInfoItem.ContactId);
        final ContactAddButton addButton = (ContactAddButton) v
                .findViewById(R.id.contactListViewAddButton);
        // Stores the row's id and position on the button itself; the click listener reads them
        // from there when tapped.
        addButton.mContactId = contactId;
        addButton.mPosition = position;
        // Only the key's presence matters: any non-null value shows the button.
        if (o.get(ContactInfoItem.ShowAddButton) != null) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.clickButton(addButton.mContactId, addButton.mPosition);
                }
            }
        });

        final Bitmap avatar = TimelineUtils.cachedAvatar(
                (String) o.get(ContactInfoItem.Avatar), contactId);
        // On a cache miss this replaces whatever the binder showed with the default avatar for
        // this contact id, which must be a numeric string.
        if (avatar == null) {
            final NetworkImageView avatarImageView = (NetworkImageView) v
                    .findViewById(R.id.contactListViewAvatarImageView);
            avatarImageView.setImageResource(ImageUtil.getDefaultAvatarImageResId(Integer
                    .valueOf(contactId)));
        }

        if (mDelegate != null) {
            final Activity act = mDelegate.getActivity();
            addButton.setBackgroundDrawable(act.getResources().getDrawable(
                    R.drawable.send_text_backgroud));

            final TextView screenNameTextView = (TextView) v
                    .findViewById(R.id.contactListViewScreenNameTextView);
            final TextView attributeTextView = (TextView) v
                    .findViewById(R.id.contactListViewAttributeTextView);
            String attribute_text = (String) o.get(ContactInfoItem.Attribute);
            String addButtonText = act.getString(R.string.user_contact_add_as_friend);
            if (o.get(ContactInfoItem.ShowAddButton) == null) {
                // A hidden button contributes no text width to the calculation below.
                addButtonText = "";
            }
            resizeTextViewMaxWidth(screenNameTextView, attributeTextView, addButton,
                    attribute_text, addButtonText, act, 88);
        }

        return v;
    }

    /**
     * Sets rezieView's max width to the screen width in pixels minus otherViewDPWidth converted
     * from dp and the measured widths of the two other texts. Example: a 1080-pixel screen at
     * density 3 with 88 dp, 150 pixels of attribute text and 120 of button text gives 1080 - 264 -
     * 150 - 120 = 546. A result of zero or less leaves the current max width unchanged.
     */
    private void resizeTextViewMaxWidth(TextView rezieView, TextView otherView1,
            TextView otherView2, String other1, String other2, Activity act, int otherViewDPWidth) {
        float otherView1Len = otherView1.getPaint().measureText(other1 == null ? "" : other1);
        float otherView2Len = otherView2.getPaint().measureText(other2 == null ? "" : other2);

        final Point size = new Point();
        act.getWindowManager().getDefaultDisplay().getSize(size);

        final float scale = act.getResources().getDisplayMetrics().density;
        final int resizeViewMaxWidth = size.x - (int) (otherViewDPWidth * scale)
                - (int) otherView1Len - (int) otherView2Len;
        if (resizeViewMaxWidth > 0) {
            rezieView.setMaxWidth(resizeViewMaxWidth);
        }
    }

}
