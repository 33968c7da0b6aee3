/*
 * Serializable comment record built from a map with string keys. Only name and feeduser have
 * accessors, while toString prints all nine fields.
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;
import java.util.Map;

public class UserComment implements Serializable {
	String comment;
	String name;
	String channel;
	String code;
	String article;
	String media;
	String feeduser;
	String avatar;
	String commentID;
	
	/**
	 * Returns null for a null or empty map. Otherwise it copies name, commentID, comment, avatar,
	 * feeduser and media, and leaves channel, code and article null. A missing key gives null, and
	 * a value that is not a String makes the cast throw ClassCastException.
	 */
	public static UserComment fromComment(Map<String, ?> val){
		UserComment comment = null;
		if(val!=null && !val.isEmpty()){
			comment = new UserComment();
			comment.name = (String)val.get("name");
			comment.commentID = (String)val.get("commentID");
			comment.comment = (String)val.get("comment");
			comment.avatar = (String)val.get("avatar");
			comment.feeduser = (String)val.get("feeduser");
			comment.media = (String)val.get("media");
		}
		return comment;
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getFeeduser() {
		return feeduser;
	}


	public void setFeeduser(String feeduser) {
		this.feeduser = feeduser;
	}

	@Override
	public String toString() {
		return "UserComment{" +
				"comment='" + comment + '\'' +
				", name='" + name + '\'' +
				", channel='" + channel + '\'' +
				", code='" + code + '\'' +
				", article='" + article + '\'' +
				", media='" + media + '\'' +
				", feeduser='" + feeduser + '\'' +
				", avatar='" + avatar + '\'' +
				", commentID='" + commentID + '\'' +
				'}';
	}



}
