/*
 * Holds an array of CountryFeed entries; toString prints the array reference, not its contents.
 */
package com.sellenor.afriquelive.models;

public class RSS {

	private CountryFeed [] CountryFeed;

	/**
	 * @return the countryFeed
	 */
	public CountryFeed [] getCountryFeed() {
		return CountryFeed;
	}

	@Override
	public String toString() {
		return "RSS [CountryFeed = " + CountryFeed + "]";
	}
	
	
}
