/*
 * Root of an annotation result, holding the sentences that FeedTagger walks. getSentences returns
 * null when the array was never set, and FeedTagger checks for that.
 */
package com.sellenor.feedpostagger.models;

public class Tagger {
	private Sentences sentences[];
	public Tagger(){
		
	}
	public Sentences[] getSentences() {
		return sentences;
	}
	
	/**
	 * Requires a non-null sentences array.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(Sentences s : sentences){
			builder.append(s.toString() + " --- \n");
		}
			
			
		
		return "Tagger [sentences = " + builder.toString() + "]";
	}
	
	
}
