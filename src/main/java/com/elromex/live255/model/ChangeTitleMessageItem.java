/*
 * Title-change notice shown as the message's pretty text, with copying and forwarding turned off.
 */
package com.elromex.live255.model;

public class ChangeTitleMessageItem extends TextMessageItem {
    public ChangeTitleMessageItem(PLTMessage msg) {
        super(msg);

        mCanCopy = false;
        mCanForward = false;
    }

    @Override
    public String getText() {
        return mPLTMessage.pretty();
    }
}
