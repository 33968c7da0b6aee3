/*
 * Callback that FeedTagger.init schedules to receive onReady about 30 seconds after init.
 */
package com.sellenor.feedpostagger;

public interface OnFeedTaggerEvent {
	
	public void onReady();
}
