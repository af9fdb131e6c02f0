/*
 * Message item that reads and writes the wrapped message's raw content as its text and allows
 * copying.
 */
package com.elromex.live255.model;

public class TextMessageItem extends BaseMessageItem {

	public TextMessageItem(PLTMessage pltMessage) {
		super(pltMessage);
		mCanCopy = true;
	}

	public void setText(String text) {
		mPLTMessage.setContent(text);
	}

	public String getText() {
		return mPLTMessage.getContent();
	}

}
