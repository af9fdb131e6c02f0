package com.elromex.live255.utils;

import com.elromex.live255.model.BroadcastComment;
import com.elromex.live255.model.PLTComment;

import java.util.ArrayList;
import java.util.List;

public class BroadcastUtils {

	/**
	 * Wraps each loaded comment in a BroadcastComment (state normal) for the detail list, keeping
	 * the order. A null list gives an empty one.
	 */
	public static List<BroadcastComment> convertPTLCommentsToBroadcastComments(List<PLTComment> comments) {
		// Always a new list, never null, so callers may add to it.
		List<BroadcastComment> result = new ArrayList<BroadcastComment>();
		if (comments != null) {
			for (PLTComment comment : comments) {
				result.add(new BroadcastComment(comment));
			}
		}
		return result;
	}
}
