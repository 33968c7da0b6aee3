/*
 * Plain holder for a country's name, two- and three-letter codes and id, with a getter only for
 * the name.
 */
package com.sellenor.feedpostagger.models;

public class CountriesName {
	private String name;
	private String alpha2;
	private String alpha3;
	private String id;
	
	public CountriesName(){
		
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		// Nothing in this class assigns the fields, so any unset one prints as the text null.
		StringBuilder builder = new StringBuilder();

			builder.append("CountriesName [");
			builder.append("name = "); builder.append(name);
			builder.append(", alpha2 = "); builder.append(alpha2);
			builder.append(", alpha3 = "); builder.append(alpha3);
			builder.append(", id = "); builder.append(id);
			builder.append("]");

		return builder.toString();
	}

	
}
