package com.sellenor.afriquelive.models;

/**
 * A news feed of the server's media list (Gson reads it from FEEDS). The app reads none of its
 * values, only their presence.
 */
public class FEEDS {
}
