/*
 * A list whose contains casts elements to HashMap<String,String> and reports a match when any
 * element's title equals the given map's title, ignoring every other key.
 */
package com.sellenor.africanews.utlis;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedArrayList<E> extends ArrayList<E>{
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object object) {
		HashMap<String,String> send_item = (HashMap<String, String>) object;
		for (int i = 0; i < size(); i++) {
			HashMap<String,String> item = (HashMap<String, String>) get(i);
			
			if (item.get("title").equals(send_item.get("title"))) {
				return true;
			}
		}
		return false;
	}
	
	
}
