/*
 * One word of a sentence, with its original text, part-of-speech tag, lemma, entity label and word
 * form. FeedTagger's fallback reads pos and keeps only "NNP". It requires a word of at least five
 * characters and skips an ner of COUNTRY or PERSON.
 */
package com.sellenor.feedpostagger.models;

public class Tokens {
	
	private String originalText;
	private String pos;
	private String lemma;
	private String ner;
	private String word;
	
	public Tokens(){
		
	}

	

	/**
	 * @return the pos
	 */
	public String getPos() {
		return pos;
	}



	/**
	 * @return the ner
	 */
	public String getNer() {
		return ner;
	}



	/**
	 * @return the word
	 */
	public String getWord() {
		return word;
	}



	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

			builder.append("Tokens [");
			builder.append("originalText = "); builder.append(originalText);
			builder.append(", pos = "); builder.append(pos);
			builder.append(", lemma = "); builder.append(lemma);
			builder.append(", ner = "); builder.append(ner);
			builder.append(", word = "); builder.append(word);
			builder.append("]");

		return builder.toString();
	}
	
	
}
