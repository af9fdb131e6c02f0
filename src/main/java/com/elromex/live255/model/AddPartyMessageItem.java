/*
 * Text message item shown as the message's pretty form, with copying and forwarding turned off.
 */
package com.elromex.live255.model;

public class AddPartyMessageItem extends TextMessageItem {

    public AddPartyMessageItem(PLTMessage msg) {
        super(msg);

        mCanCopy = false;
        mCanForward = false;
    }

    @Override
    public String getText() {
        return mPLTMessage.pretty();
    }
}
