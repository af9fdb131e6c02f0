/*
 * Declares what a screen supplies to the action bar: a title, an optional custom title view, and
 * left and right button views built from an inflater and container.
 */
package com.elromex.live255.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface ActionBarConfigurer {
    public String getTitle(TextView titleLabel);

    public View getCustomTitleView(LayoutInflater inflater, ViewGroup container);

    public View getLeftButton(LayoutInflater inflater, ViewGroup container);

    public View getRightButton(LayoutInflater inflater, ViewGroup container);

    /**
     * The main fragment implements this, and BaseFragmentActivity casts that fragment to it to get
     * a configurer.
     */
    public interface ActionBarConfigurerFactory {
        public ActionBarConfigurer getActionBarConfigurer();
    }
}
