/*
 * Serializable value object for one track, with public fields for its metadata, artwork and audio
 * links plus a float counter. toString shows only id, name, duration and counter, under the label
 * "Response".
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;

public class Song implements Serializable{
	
	private static final long serialVersionUID = -5193221535750330595L;
	
	public	String id;
	public	String name;  
	public	String artist;
	public  String duration;
	public	String releaseDateAlbum; 
    public	String album; 
	public	String albumPoster; 
	public	String mp3; 
 	public	String url; 
 	public	String bitrate; 
    public  float counter;
	

	@Override
	public String toString() {
		return "Response [id = " + id + " name="+name +" duration="+duration+" counter="+counter+"]";
	}
}
