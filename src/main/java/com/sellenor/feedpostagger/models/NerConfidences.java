/*
 * Confidence scores per entity label, kept as strings. FeedTagger parses the ORGANIZATION and
 * PERSON values and drops mentions scored below 0.6.
 */
package com.sellenor.feedpostagger.models;

public class NerConfidences {

	private String LOCATION;
	private String PERSON;
	private String ORGANIZATION;

	/**
	 * @return the oRGANIZATION
	 */
	public String getORGANIZATION() {
		return ORGANIZATION;
	}

	/**
	 * @return the pERSON
	 */
	public String getPERSON() {
		return PERSON;
	}

	/**
	 * LOCATION has no getter and is read only here.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

			builder.append("NerConfidences [");
			builder.append("LOCATION = "); builder.append(LOCATION);
		
			builder.append("]");

		return builder.toString();
	}
	
}
