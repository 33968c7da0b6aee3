/*
 * Holds a tag together with its count and trend, all kept as strings.
 */
package com.sellenor.afriquelive.models;

public class Trends {

	public 	String tag;
	public 	String count;
	public 	String trend;
	
	public Trends(String tag, String count, String trend) {
		super();
		this.tag = tag;
		this.count = count;
		this.trend = trend;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}

	/**
	 * @return the trend
	 */
	public String getTrend() {
		return trend;
	}
	
	/**
	 * Parses count as a decimal int. A null, empty, non-numeric or out-of-range value is caught
	 * and gives 0, e.g. "42" gives 42 and "4.2" gives 0.
	 */
	public int getCountLongVal(){
		int ret = 0;
		try{
			ret = Integer.parseInt(this.getCount());
		}catch (Exception ex){
			
		}
		return ret;
	}
	
	
	
	
	

}
