/*
 * Plain holder for one TV entry whose fields, including created and hits, are all strings. It
 * declares no constructor, getters or setters, so toString, which lists every field, is the only
 * member here that reads them.
 */
package com.sellenor.afriquelive.models;

public class TVS {


	private String genre;
	private String shoucastID;
	private String mt;
	private String reliability;
	private String image;
	private String format;
	private String br;
	private String url;
	private String country;
	private String hits;
	private String created;
	private String description;
	private String name;

	
	
	@Override
	public String toString() {
		return "TVS [genre = " + genre + ", shoucastID = " + shoucastID + ", mt = " + mt + ", reliability = " + reliability
				+ ", image = " + image + ", format = " + format + ", br = " + br + ", url = " + url + ", country = "
				+ country + ", hits = " + hits + ", created = " + created + ", description = " + description
				+ ", name = " + name + "]";
	} 
	
	
}
