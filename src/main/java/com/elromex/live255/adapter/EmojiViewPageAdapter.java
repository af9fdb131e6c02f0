/*
 * Builds the emoji picker's pages on demand. getCount comes from getPageViewSize, and
 * instantiateItem cuts one page's slice out of the shared name list. Each page keeps its own cell
 * list, which is captured by both the grid's adapter (for drawing) and its click listener (for
 * reporting to the delegate), so drawing and clicks read the same slice.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elromex.live255.R;
import com.elromex.live255.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the emoji picker. Each page is a grid of ROWS_PER_PAGE rows of the given number of
 * columns; its last cell is the delete button and the rest are emoji names from EmojiParser. The
 * last page is padded with "-1" cells, which show nothing and are ignored when clicked.
 */
public class EmojiViewPageAdapter extends PagerAdapter {

    public interface EmojiSelectedDelegate {
        /**
         * emojiString is an emoji name ("1f604"), "-1" for an empty cell, or "" with
         * isDeleteButton true for the delete cell.
         */
        void clickPerEmoji(String emojiString, boolean isDeleteButton);
    }

    private static final int ROWS_PER_PAGE = 3;
    private static final String EMPTY_CELL = "-1";

    private final Context mContext;
    private final ArrayList<String> mEmojiNames;
    private final int mColumns;
    private EmojiSelectedDelegate mDelegate;

    public EmojiViewPageAdapter(Context context, ArrayList<String> emojiNames, int columns) {
        mContext = context;
        mEmojiNames = emojiNames;
        mColumns = columns;
    }

    public void setEmojiSelectDelegate(EmojiSelectedDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Emoji cells per page. Each row has mColumns cells, and one cell of the grid goes to the
     * delete button, e.g. 7 columns give 7 * 3 - 1 = 20.
     */
    private int emojiPerPage() {
        return mColumns * ROWS_PER_PAGE - 1;
    }

    /**
     * Ceiling division with at least one page. For example, 45 names at 20 per page give (45 + 19)
     * / 20 = 3 pages. An empty list still gives one page of empty cells plus the delete button.
     */
    public int getPageViewSize() {
        return Math.max(1, (mEmojiNames.size() + emojiPerPage() - 1) / emojiPerPage());
    }

    @Override
    public int getCount() {
        return getPageViewSize();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the whole
        // test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.emoji_detail_grid_view, container, false);
        GridView gridView = (GridView) page.findViewById(R.id.show_detail_emoji_grid_view);
        gridView.setNumColumns(mColumns);

        final List<String> cells = new ArrayList<String>();
        // For example, page 2 at 20 per page starts at index 40. With 45 names it fills cells from
        // indexes 40 to 44 and pads the other 15 with EMPTY_CELL.
        int start = position * emojiPerPage();
        for (int i = 0; i < emojiPerPage(); i++) {
            cells.add(start + i < mEmojiNames.size() ? mEmojiNames.get(start + i) : EMPTY_CELL);
        }
        // Inside the list, null marks the delete cell. getView draws the delete image for it, and
        // the click listener turns it into an empty string with isDeleteButton true.
        cells.add(null); // the delete button

        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cells.size();
            }

            @Override
            public Object getItem(int i) {
                return cells.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View cell = convertView;
                if (cell == null) {
                    cell = LayoutInflater.from(mContext).inflate(R.layout.emoji_detail_perview, parent, false);
                }
                ImageView imageView = (ImageView) cell.findViewById(R.id.show_per_emoji_view);
                String name = cells.get(i);
                if (name == null) {
                    imageView.setImageResource(R.drawable.emoji_delete_button);
                } else if (EMPTY_CELL.equals(name)) {
                    // Clearing is needed because a recycled cell may still show the image of an
                    // emoji from another position.
                    imageView.setImageDrawable(null);
                } else {
                    imageView.setImageResource(EmojiParser.getInstance(mContext).getEmojiResId(name));
                }
                return cell;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The delegate is read at click time, so it may be set after pages exist. Until
                // one is set, clicks do nothing.
                if (mDelegate != null) {
                    String name = cells.get(i);
                    mDelegate.clickPerEmoji(name == null ? "" : name, name == null);
                }
            }
        });

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
