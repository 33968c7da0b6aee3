/*
 * Holds feed items as string maps in a LinkedList, keyed by title, description and link.
 * addIfLonger keeps one entry per title, preferring the longer non-empty description. contains is
 * overridden to treat two items as equal when their link values are equal. Elements must be
 * Map<String,String>, or the casts throw.
 */
package com.sellenor.afriquelive.utils;

import java.util.LinkedList;
import java.util.Map;

public class FeedArrayList<E> extends LinkedList<E> {
	private static final long serialVersionUID = 1L;

	//default constructor
	public FeedArrayList() {
		super();
	}

	/**
	 * Adds the item only when isLonger reports room for it. isLonger may already have removed an
	 * older item with the same title.
	 */
	public void addIfLonger(Object object) {
		if (isLonger(object)) {
			add((E) object);
		}
	}

	/**
	 * Example: a stored item "T" with description "ab" and a new "T" with "abcd" leads to the
	 * stored one being removed and true returned. A new "T" with "" leaves the list unchanged and
	 * returns false.
	 */
	private boolean isLonger(Object object) {
		@SuppressWarnings("unchecked")
		Map<String, String> single_feed = (Map<String, String>) object;
		int size = size();
		for (int i = 0; i < size; i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> tmp = (Map<String, String>) get(i);
			String s1 = tmp.get("title");
			String s2 = single_feed.get("title");
			String d1 = tmp.get("description");
			String d2 = single_feed.get("description");
			if (s1.equals(s2)) {
				if ((d2 != null) && !d2.equals("")) {
					if ((d1 != null) && !d1.equals("")) {
						if (d2.length() > d1.length()) {
							remove(i);
							return true;
						}
					} else {
						remove(i);
						return true;
					}
				}
				return false;
			}
		}
		// No stored item shares the title, so the new item is accepted.
		return true;
	}

	@Override
	public boolean contains(Object object) {
		@SuppressWarnings("unchecked")
		Map<String, String> single_feed = (Map<String, String>) object;
		int size = size();

		for (int i = 0; i < size; i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> tmp = (Map<String, String>) get(i);
			String s1 = tmp.get("link");
			String s2 = single_feed.get("link");
			if (s1.equals(s2)) {
				return true;
			}
		}

		return false;
	}

};
