/*
 * One named entity found in a sentence: its label, its text and its per-label confidences.
 * FeedTagger compares the label against ORGANIZATION, LOCATION, COUNTRY and PERSON, and it filters
 * on the text's length and the confidence values.
 */
package com.sellenor.feedpostagger.models;

public class Entitymentions {
	private String ner;
	private String text;
	private NerConfidences nerConfidences;
	public Entitymentions(){
		
	}
	/**
	 * @return the ner
	 */
	public String getNer() {
		return ner;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	
	
	public NerConfidences getNerConfidences() {
		return nerConfidences;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

			builder.append("Entitymentions [");
			builder.append(" ner = "); builder.append(ner);
			builder.append(", text = "); builder.append(text);
			builder.append(", nerConfidences = "); builder.append(nerConfidences);
			builder.append("]");

		return builder.toString();
	}
	
}
