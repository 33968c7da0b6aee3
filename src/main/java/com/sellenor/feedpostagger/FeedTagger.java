/*
 * Builds a comma-separated tag list for a post by sending it to a remote NLP annotator and
 * filtering the named entities that come back. init must run first, because getTags reads the
 * Context it stores. Requester returns a Tagger whose Sentences hold entity mentions and tokens.
 * Mentions that pass the length, confidence and country filters are kept, and proper-noun tokens
 * stand in while fewer than two mentions have been accepted. A failed request yields an empty
 * string.
 */
package com.sellenor.feedpostagger;

import android.content.Context;
import android.os.Handler;

import com.sellenor.feedpostagger.models.Entitymentions;
import com.sellenor.feedpostagger.models.NerConfidences;
import com.sellenor.feedpostagger.models.Sentences;
import com.sellenor.feedpostagger.models.Tagger;
import com.sellenor.feedpostagger.models.Tokens;
import com.sellenor.feedpostagger.net.Requester;
import com.sellenor.feedpostagger.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeedTagger {
	static OnFeedTaggerEvent mOnFeedTaggerEvent;
	private static Context mContext;
	static AtomicBoolean inInit = new AtomicBoolean(false);
	private static boolean show_log;
	
	
	public FeedTagger(){
		
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. onReady later runs on that thread after 30000 ms.
	 */
	public static void init(Context context, OnFeedTaggerEvent listener){
		
		mContext = context;
		mOnFeedTaggerEvent = listener;
		if(listener != null){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					listener.onReady();
				}
			}, 30000);
		}
	}
	
	/**
	 * Returns true regardless of whether init or onReady has happened.
	 */
	public static boolean isReady(){
		return true;
	}

	
	public static String getTags(String post){
		
		
		StringBuilder tagsBuilder = new StringBuilder();
		
		
		
		
		// These fields are handed to Requester. PROPS asks for pos, lemma and ner annotators with
		// JSON output, which the POS tags and entity labels below rely on.
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("TOKENS", "1");
		postData.put("DATA", post);
		postData.put("PROPS", "{\"annotators\": \"pos,lemma, ner\", \"outputFormat\": \"json\"}");
		
		String url = "https://nlp.tagservice.example:/nlps/process";
		Tagger tagger = null;
		// Any exception from the request is swallowed and leaves tagger null.
		try {
			tagger = Requester.genericRequestJson(mContext, url, postData);
		} catch (Exception e) {
			
		}
		
		if(tagger != null){
			Sentences[] sentences = tagger.getSentences();
			if(sentences != null && sentences.length > 0){
				// count is declared outside the sentence loop and never reset. It therefore totals
				// the mentions accepted across every sentence processed so far.
				int count = 0;
				for(Sentences s : sentences){
					Tokens tokens[] = s.getTokens();
					Entitymentions entitymentions[] = s.getEntitymentions();
					// Marks where this sentence's output begins, so the fallback can discard
					// exactly what this sentence appended, including its leading separator.
					int sentenceStart = tagsBuilder.length();
					if(entitymentions != null && entitymentions.length >0){
						for( Entitymentions em : entitymentions){
			
							if( Utils.isNumeric (em.getText()) || em.getText().length() < 3){
								continue;
							}
							
							try {
								if(em.getNer() != null && em.getNer().equals("ORGANIZATION")){
									NerConfidences nerConfidences = em.getNerConfidences();
									if(nerConfidences != null && nerConfidences.getORGANIZATION() != null ){
										// Confidences arrive as strings. "0.55" drops the mention
										// and "0.6" keeps it. An unparseable value lands in the
										// empty catch, which also keeps the mention.
										double value = Double.parseDouble(nerConfidences.getORGANIZATION());
										if(value < 0.6){
											continue;
										}
									}
								}
							} catch (Exception e) {
								
							}
							
							try {
								// LOCATION mentions are dropped only when Utils recognises the
								// text as a country name. COUNTRY mentions are always dropped.
								if(em.getNer() != null && em.getNer().equals("LOCATION")){
								if(Utils.isCountryName(mContext, em.getText())){
									continue;
								}
								}
							} catch (Exception e) {
								
							}
							
							try {
								if(em.getNer() != null && em.getNer().equals("COUNTRY")){
									continue;
								}
							} catch (Exception e) {
								
							}
							
							try {
								if(em.getNer() != null && em.getNer().equals("PERSON")){
									NerConfidences nerConfidences = em.getNerConfidences();
									if(nerConfidences != null && nerConfidences.getPERSON() != null ){
										double value = Double.parseDouble(nerConfidences.getPERSON());
										if(value < 0.6){
											continue;
										}
									}
								}
							} catch (Exception e) {
								
							}
							
							if(tagsBuilder.length() > 0){
								tagsBuilder.append(", ");
							}
							tagsBuilder.append(em.getText());
							count ++;
						}
						
						
					
					}
					
					// Too few entity mentions: fall back to the proper nouns of this sentence, in place of its mentions
					if(count < 2){

						// With count 1 after a first sentence, that sentence's single tag is
						// erased here and replaced by the qualifying proper nouns.
						tagsBuilder.setLength(sentenceStart);
						for(Tokens token : tokens){
							// Only NNP tokens of at least five characters qualify, excluding
							// country names and tokens tagged COUNTRY or PERSON. For example, a
							// four-letter NNP is skipped, while a seven-letter untagged one is
							// kept.
							if(token.getPos().equals("NNP")){
								String word=token.getWord();
								
								if(word == null || word.length() < 5){
									continue;
								}
								if(Utils.isCountryName(mContext, word)){
									continue;
								}
								
								try {
									if(token.getNer() != null){
										if(token.getNer().equals("COUNTRY")){
											continue;
										}
									}
								} catch (Exception e2) {
									
								}
							try {
								if(token.getNer() != null){
									if(token.getNer().equals("PERSON")){
										continue;
									}
								}
							} catch (Exception e2) {
								
							}
								

								if(tagsBuilder.length() == 0){
									tagsBuilder.append(word);
								}else{
									tagsBuilder.append(", "+word);
								}
							}
						}
					}
				}
			}
		}
		return tagsBuilder.toString();
	}

}
