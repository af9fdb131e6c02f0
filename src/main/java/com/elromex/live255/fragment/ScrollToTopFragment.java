package com.elromex.live255.fragment;

// use it to call fragment's listview.setSelection(0);
public interface ScrollToTopFragment {
    /**
     * Scrolls the list back to its first row.
     */
    void scrollToTop();
}
