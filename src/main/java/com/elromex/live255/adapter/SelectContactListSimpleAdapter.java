/*
 * Shows a list of contact rows, each one a map of values keyed by the SelectContactInfoItem names,
 * using SimpleAdapter's own from/to binding with a custom ViewBinder for the avatar, check mark
 * and text views. The avatar case sets the URL on the NetworkImageView and finds the contact id by
 * matching that URL in the row maps. It then loads the bitmap asynchronously and applies it only
 * if the view still shows that URL. getView then caps the screen-name width so the attribute text
 * beside it stays visible.
 */
package com.elromex.live255.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.NetworkImageView;

import java.util.List;
import java.util.Map;

public class SelectContactListSimpleAdapter extends SimpleAdapter {
    final static String TAG = SelectContactListSimpleAdapter.class.getSimpleName();

    /**
     * Keys into each row map, read here for the avatar, id and attribute values.
     */
    public final class SelectContactInfoItem {
        public static final String IsGuestContact = "isGuestContact";
        public static final String ContactId = "id";
        public static final String Avatar = "avatar";
        public static final String ScreenName = "screenName";
        public static final String Attribute = "attribute";
        public static final String Provider = "provider";
        public static final String Channel = "channel";
        public static final String Selected = "selected";
    }

    /**
     * The check-mark binder shows the selected image only for a value equal to
     * SelectContact_Selected; any other value, including null or empty, shows the unselected
     * image.
     */
    public static final String SelectContact_NoSelected = "SelectContact_NoSelected";
    public static final String SelectContact_Selected = "SelectContact_Selected";

    /**
     * The same list handed to SimpleAdapter, kept to look up rows by position in getView and by
     * avatar URL in the binder.
     */
    private List<? extends Map<String, ?>> mData;
    private Activity mActivity = null;

        public SelectContactListSimpleAdapter(Activity act, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(act, data, resource, from, to);
        mData = data;
        mActivity = act;
        // Returning true marks a view as handled here; returning false from the default case lets
        // SimpleAdapter apply its own binding for that view.
        setViewBinder(new ViewBinder() {
            public boolean setViewValue(View view, Object data,
                    String textRepresentation) {
                switch(view.getId())
                {
                    case R.id.selectContactListViewAvatarImageView:
                    {
                        final NetworkImageView iv = (NetworkImageView)view;
                        if (!textRepresentation.equals("") && textRepresentation != null) {
                            final String avatarUrl = textRepresentation;
                            iv.setImageUrl(textRepresentation);
                            // The binder gets only the value, not the row position, so the contact
                            // id comes from the first map whose avatar equals this URL; if two
                            // contacts share a URL, the first one's id is used.
                            String userId = null;
                            for (Map<String, ?> m : mData) {
                                String contactAvatar = (String)m.get(SelectContactInfoItem.Avatar);
                                if (!TextUtils.isEmpty(contactAvatar) && contactAvatar.equals(avatarUrl)) {
                                    userId = (String) m.get(SelectContactInfoItem.ContactId);
                                    break;
                                }
                            }
                            // With no matching id, no bitmap load starts and only the URL set
                            // above stays on the view.
                            if (userId == null) {
                                Log.d(TAG, "Cannot get contact friend user ID");
                                break;
                            }

                            TimelineUtils.loadAvatarImage(avatarUrl, userId,
                                    new TimelineUtils.NetImageHandler() {
                                        @Override
                                        public void onSuccess(Bitmap bmp) {
                                            // The callback can arrive after the row has been
                                            // recycled for another contact, so the bitmap is
                                            // applied only while the view's current URL still
                                            // equals the one captured here.
                                            if (bmp != null && iv.getImageUrl() != null && iv.getImageUrl().equals(avatarUrl)) {
                                                iv.setImageBitmap(bmp);
                                            }
                                        }

                                        // A failed load changes nothing, so whatever image the
                                        // view already shows stays.
                                        @Override
                                        public void onFailure(int statuscode) {
                                        }
                                    }
                            );
                        } else {
                            // Clearing the URL makes any pending load for a previous URL fail the
                            // check in onSuccess, so a recycled row keeps the default avatar.
                            iv.setImageUrl("");
                            iv.setImageResource(ImageUtil.getDefaultAvatarImageResId(0));
                        }

                        break;
                    }
                    case R.id.selectContactCheckBoxImageView:
                    {
                        ImageView scIv = (ImageView)view;

                        if (!TextUtils.isEmpty(textRepresentation) && textRepresentation.equals(SelectContact_Selected))
                            scIv.setImageResource(R.drawable.user_contact_item_selected);
                        else
                            scIv.setImageResource(R.drawable.user_contact_item_no_selected);

                        break;
                    }
                    case R.id.selectContactListViewScreenNameTextView:
                    {
                        TextView tv = (TextView)view;
                        tv.setText(textRepresentation);

                        break;
                    }
                    case R.id.selectContactListViewAttributeTextView:
                    {
                        TextView tv = (TextView)view;
                        tv.setText(textRepresentation);

                        break;
                    }
                    case R.id.selectContactListViewChannelTextView:
                    {
                        TextView tv = (TextView)view;
                        tv.setText(textRepresentation);

                        break;
                    }
                    default:
                        return false;
                }

                return true;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super recycles or inflates the row and runs the ViewBinder before the width is adjusted.
        View v = super.getView(position, convertView, parent);

        TextView screenNameTextView = (TextView)v.findViewById(R.id.selectContactListViewScreenNameTextView);

        TextView attributeTextView = (TextView)v.findViewById(R.id.selectContactListViewAttributeTextView);

        String attributeStr = (String)mData.get(position).get(SelectContactInfoItem.Attribute);
        // 88 is the dp width reserved for the row's other elements, on top of the measured
        // attribute text.
        resizeTextViewMaxWidth(screenNameTextView, attributeTextView, attributeStr, mActivity, 88);

        return v;
    }

    /**
     * Max width = screen width in px − otherViewDPWidth × density − measured width of other1 (null
     * counts as empty). For example, a 1080 px screen at density 3 with 88 dp (264 px) and a 200
     * px attribute gives 1080 − 264 − 200 = 616 px. A result of zero or less leaves the view's
     * previous max width in place.
     */
    private void resizeTextViewMaxWidth(TextView rezieView, TextView otherView1, String other1, Activity act, int otherViewDPWidth) {
        float otherView1Len = otherView1.getPaint().measureText(other1 == null ? "" : other1);

        Point size = new Point();
        act.getWindowManager().getDefaultDisplay().getSize(size);
        final float scale = act.getResources().getDisplayMetrics().density;

        int resizeViewMaxWidth = size.x - (int)(otherViewDPWidth * scale) - (int)otherView1Len;
        if (resizeViewMaxWidth > 0)
            rezieView.setMaxWidth(resizeViewMaxWidth);
    }
}
