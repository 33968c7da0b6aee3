package com.sellenor.afriquelive.models;

import android.widget.LinearLayout;

/**
 * The file attached to a comment, as Gson reads it from the comment's media JSON (type, name,
 * url, thumbnail, duration), plus the comment it belongs to and the player the list shows for it.
 */
public class CommentMedia {
	private String type;
	private String name;
	private String url;
	private String thumbnail;
	private int duration;

	private String comment;
	private String commentId;
	private String feeduser;
	private String avatar;
	private String index;
	private MESSAGES message;
	private transient LinearLayout embeddedPlayer;
	private boolean embeddedPlayerVisible;

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public int getDuration() {
		return duration;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getFeeduser() {
		return feeduser;
	}

	public void setFeeduser(String feeduser) {
		this.feeduser = feeduser;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * The position of the comment in its list.
	 */
	public String getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = String.valueOf(index);
	}

	public MESSAGES getMessage() {
		return message;
	}

	public void setMessage(MESSAGES message) {
		this.message = message;
	}

	public LinearLayout getEmbeddedPlayer() {
		return embeddedPlayer;
	}

	public void setEmbeddedPlayer(LinearLayout embeddedPlayer) {
		this.embeddedPlayer = embeddedPlayer;
	}

	public boolean getEmbeddedPlayerVisible() {
		return embeddedPlayerVisible;
	}

	public void setEmbeddedPlayerVisible(boolean embeddedPlayerVisible) {
		this.embeddedPlayerVisible = embeddedPlayerVisible;
	}
}
