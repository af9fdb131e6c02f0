/*
 * Text item for a participant-removal message: it shows pretty() output and turns off copy and
 * forward.
 */
package com.elromex.live255.model;

public class RemovePartyMessageItem extends TextMessageItem {

	public RemovePartyMessageItem(PLTMessage pltMessage) {
		super(pltMessage);
		mCanCopy = false;
		mCanForward = false;
	}
	
	@Override
	public String getText() {
		return mPLTMessage.pretty();
	}

}
