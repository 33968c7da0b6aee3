/*
 * Carries one comment between the server's JSON and the comment lists, which use string maps:
 * fromMap builds an object from such a map, and toMap turns one back into a map with the same ten
 * keys.
 */
package com.sellenor.afriquelive.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A message (comment) of a user, as the server's MESSAGES list gives it. Its map form has the keys
 * of the comment maps that the comment lists use.
 */
public class MESSAGES {
	private String commentID;
	private String comment;
	private String name;
	private String avatar;
	private String feeduser;
	private String code;
	private String created;
	private String media;
	private String likes;
	private String unlikes;

	/**
	 * A key missing from the map leaves its field null, and other keys are ignored;
	 * fromMap(m.toMap()) has the same ten values as m.
	 */
	public static MESSAGES fromMap(Map<String, String> map) {
		MESSAGES m = new MESSAGES();
		m.commentID = map.get("commentID");
		m.comment = map.get("comment");
		m.name = map.get("name");
		m.avatar = map.get("avatar");
		m.feeduser = map.get("feeduser");
		m.code = map.get("code");
		m.created = map.get("created");
		m.media = map.get("media");
		m.likes = map.get("likes");
		m.unlikes = map.get("unlikes");
		return m;
	}

	public Map<String, String> toMap() {
		// A new HashMap is made on each call, so changing it leaves this object alone; a null
		// field is stored as a null value, so all ten keys are always present.
		Map<String, String> map = new HashMap<>();
		map.put("commentID", commentID);
		map.put("comment", comment);
		map.put("name", name);
		map.put("avatar", avatar);
		map.put("feeduser", feeduser);
		map.put("code", code);
		map.put("created", created);
		map.put("media", media);
		map.put("likes", likes);
		map.put("unlikes", unlikes);
		return map;
	}

	public String getCommentID() {
		return commentID;
	}

	public String getComment() {
		return comment;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getFeeduser() {
		return feeduser;
	}

	public String getCode() {
		return code;
	}

	public String getCreated() {
		return created;
	}

	public String getMedia() {
		return media;
	}

	public String getLikes() {
		return likes;
	}

	public void setLikes(String likes) {
		this.likes = likes;
	}

	public String getUnlikes() {
		return unlikes;
	}

	public void setUnlikes(String unlikes) {
		this.unlikes = unlikes;
	}
}
