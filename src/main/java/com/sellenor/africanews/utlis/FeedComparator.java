/*
 * Orders feed maps newest first by comparing their timestamp strings in reverse; maps without a
 * timestamp sort after those with one, and two such maps compare equal.
 */
package com.sellenor.africanews.utlis;

import java.util.Comparator;
import java.util.Map;

public class FeedComparator implements Comparator<Map<String, String>>{

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		String pubdate_1 = null;
		String pubdate_2 = null;
		int i;
		
		if (!lhs.containsKey("timestamp")) {
			return rhs.containsKey("timestamp") ? 1 : 0;
		}
		
		if (!rhs.containsKey("timestamp")) {
			return -1;
		}
		
		pubdate_1 = lhs.get("timestamp");
		pubdate_2 = rhs.get("timestamp");
		
		i = pubdate_2.compareTo(pubdate_1);
		return i;
	}
}
