/*
 * One annotated sentence: its index, the entity mentions found in it and its word tokens.
 * FeedTagger reads the mentions first and falls back to the tokens.
 */
package com.sellenor.feedpostagger.models;

public class Sentences {
	private String index;
	private Entitymentions[] entitymentions;
	private Tokens tokens[];
	
	public Sentences(){
		
	}

	/**
	 * @return the entitymentions
	 */
	public Entitymentions[] getEntitymentions() {
		return entitymentions;
	}

	/**
	 * @return the tokens
	 */
	public Tokens[] getTokens() {
		return tokens;
	}
	
	/**
	 * Both arrays must be non-null here, because the for-each loops dereference them. Each element
	 * is printed followed by " --- " and a newline.
	 */
	@Override
	public String toString() {
		StringBuilder builderTokens = new StringBuilder();
		StringBuilder builderEitits = new StringBuilder();

			for(Tokens t : tokens){
				builderTokens.append(t.toString() + " --- \n");
			}

			for(Entitymentions t : entitymentions){
				builderEitits.append(t.toString() + " --- \n");
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append("Sentences [");
			builder.append("index = "); builder.append(index);
			builder.append(", entitymentions = "); builder.append(builderEitits.toString());
			builder.append(", tokens = "); builder.append(builderTokens.toString());
			builder.append("]");

		return builder.toString();
	}
	
	
}
