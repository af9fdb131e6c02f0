/*
 * Groups a list of friend items, taken in the order given, into runs that share the first
 * character of their pinyin screen name, for use as a letter index. buildFriendLetterIndexers
 * walks the list once and threads the current run through buildLetterIndexer, which either widens
 * that run or starts and appends a new one. rebuildFriendLetterIndexers patches the runs in place
 * after one item is removed, with no rescan.
 */
package com.elromex.live255.utils;

import android.text.TextUtils;

import com.elromex.libbridge.ContactModel;

import java.util.ArrayList;

public class ContactIndexerUtils {

    /**
     * Bucket for items whose pinyin is empty, null or starts with anything other than an ASCII
     * letter.
     */
    public final static char kNonLetterIndexChar = '*';

    /**
     * One run of consecutive list positions, from begin inclusive to end exclusive, so end minus
     * begin is its item count.
     */
    public static class LetterIndexer {
        private int mLetter;
        private int mBegin;
        private int mEnd;

        public int getLetter() { return mLetter; }
        public void  setLetter(int letter) { mLetter = letter; }
        public int getBegin() { return mBegin; }
        public void setBegin(int begin) { mBegin = begin; }
        public void advanceBegin(int v) { mBegin += v; }
        public int getEnd() { return mEnd; }
        public void setEnd(int end) { mEnd = end; }
        public void advanceEnd(int v) { mEnd += v; }
    }

    public static boolean isLetterCharacter(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static LetterIndexer buildLetterIndexer(final String pinyin, final int idx, LetterIndexer indexer, final ArrayList<LetterIndexer> indexers)
    {
        char beginLetter = (!TextUtils.isEmpty(pinyin)) ? pinyin.charAt(0) : kNonLetterIndexChar;

        if (isLetterCharacter(beginLetter)) {
            // The comparison is exact, so 'a' and 'A' form separate runs. A letter that reappears
            // after another run opens a new run instead of rejoining the earlier one.
            if (indexer.getLetter() == beginLetter) {
                indexer.advanceEnd(1);
            } else {
                indexer = new LetterIndexer();
                indexer.setLetter(beginLetter);
                indexer.setBegin(idx);
                indexer.setEnd(idx + 1);
                indexers.add(indexer);
            }
        } else {
            if (indexer.getLetter() == kNonLetterIndexChar) {
                indexer.advanceEnd(1);
            } else {
                indexer = new LetterIndexer();
                indexer.setLetter(kNonLetterIndexChar);
                indexer.setBegin(idx);
                indexer.setEnd(idx + 1);
                indexers.add(indexer);
            }
        }

        return indexer;
    }

    public static void buildFriendLetterIndexers(final ArrayList<ContactModel.FriendItem> friendItems, final ArrayList<LetterIndexer> letterIndexers)
    {
        letterIndexers.clear();

        LetterIndexer indexer = new LetterIndexer();
        // -1 matches no character, so the first item always opens a new run.
        indexer.setLetter(-1);

        for ( int idx = 0; idx < friendItems.size(); idx++ ) {
            ContactModel.FriendItem item = friendItems.get(idx);

            indexer = buildLetterIndexer(item.getPinyinScreenName(), idx, indexer, letterIndexers );
        }
    }

    public static void rebuildFriendLetterIndexers(final ArrayList<LetterIndexer> letterIndexers, final String deleted)
    {
        // An empty or null pinyin is grouped under the non-letter char, as when building.
        char c = TextUtils.isEmpty(deleted) ? kNonLetterIndexChar : deleted.charAt(0);
        if (!isLetterCharacter(c)) c = kNonLetterIndexChar;

        int removeIndex = -1;
        int decrement = 0;
        for ( int idx = 0; idx < letterIndexers.size(); idx++) {
            LetterIndexer indexer = letterIndexers.get(idx);

            // Runs before the matching one keep their positions because decrement is still 0, and
            // runs after it shift back by one. Example: a[0,3) b[3,5), deleting "alice", gives
            // a[0,2) b[2,4).
            if (indexer.getLetter() != c ) {
                indexer.advanceBegin(-decrement);
                indexer.advanceEnd(-decrement);
            } else {
                indexer.advanceEnd(-1);
                decrement = 1;
                // A run that shrinks to empty, such as a[0,1) becoming a[0,0), is removed only
                // after the loop, so the removal does not disturb the indices being walked.
                if ( indexer.getBegin() == indexer.getEnd() ) {
                    removeIndex = idx;
                }
            }
        }

        if ( removeIndex != -1 )
            letterIndexers.remove(removeIndex);
    }

}
