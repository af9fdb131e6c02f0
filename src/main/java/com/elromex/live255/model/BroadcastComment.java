/*
 * Comment variant built by copying a given PLTComment's fields into itself, plus a local upload
 * state that starts as Normal.
 */
package com.elromex.live255.model;

public class BroadcastComment extends PLTComment {
    private static final long serialVersionUID = 1L;

    public static enum BroadcastCommentState { CommentState_Failed, CommentState_Normal, CommentState_Uploading }

	public BroadcastCommentState mCommentState = BroadcastCommentState.CommentState_Normal;

	/**
	 * Only sequence number, type, content, source, duration, user, target id and creation date are
	 * copied; no other field of the source comment is carried over.
	 */
	public BroadcastComment(PLTComment comment) {
        setSequenceNumber(comment.getSequenceNumber());
        setType(comment.getType());
        setContent(comment.getContent());
        setSource(comment.getSource());
        setDuration(comment.getDuration());
        setUser(comment.getUser());
        setTargetId(comment.getTargetId());
        setCreatedAt(comment.getCreatedAt());
	}
}
