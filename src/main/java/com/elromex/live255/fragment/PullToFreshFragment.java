package com.elromex.live255.fragment;

// implemented by fragments that support pull-to-refresh.
public interface PullToFreshFragment {

	/**
	 * Starts a refresh of the list.
	 */
	void pullToRefresh();
}
