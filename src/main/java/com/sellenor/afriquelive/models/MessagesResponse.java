package com.sellenor.afriquelive.models;

/**
 * The server's answer to a request for a user's messages or public media.
 */
public class MessagesResponse {
	private MESSAGES[] MESSAGES;

	public MESSAGES[] getMESSAGES() {
		return MESSAGES;
	}
}
