/*
 * Lets an activity pass its key and back-press events to another object.
 */
package com.elromex.live255.activity;

import android.view.KeyEvent;

public interface ActivityKeyEventDelegate {
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean onKeyUp(int keyCode, KeyEvent event);
    public boolean onBackPressed();
}
