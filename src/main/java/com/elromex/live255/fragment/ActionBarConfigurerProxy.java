/*
 * Wraps another ActionBarConfigurer and hands each of the four calls, with the same arguments, to
 * it, returning its result unchanged. Because the wrapped object is protected, a subclass can
 * override single methods and still delegate the rest. BaseFragmentActivity wraps each fragment's
 * configurer in this before attaching it.
 */
package com.elromex.live255.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActionBarConfigurerProxy implements ActionBarConfigurer {
    /**
     * The wrapped configurer. It is not checked for null, so a null passed in fails with a
     * NullPointerException on the first forwarded call.
     */
    protected ActionBarConfigurer mProxy;

    public ActionBarConfigurerProxy(ActionBarConfigurer obj) {
        mProxy = obj;
    }

    @Override
    public String getTitle(TextView titleLabel) {
        return mProxy.getTitle(titleLabel);
    }

    @Override
    public View getCustomTitleView(LayoutInflater inflater, ViewGroup container) {
        return mProxy.getCustomTitleView(inflater, container);
    }

    @Override
    public View getLeftButton(LayoutInflater inflater, ViewGroup container) {
        return mProxy.getLeftButton(inflater, container);
    }

    @Override
    public View getRightButton(LayoutInflater inflater, ViewGroup container) {
        return mProxy.getRightButton(inflater, container);
    }

}
