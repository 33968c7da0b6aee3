package com.sellenor.afriquelive.adapters;

import java.util.Map;

/**
 * What the comment holders ask of the list adapter that holds them: an entry, and its likes and
 * unlikes.
 */
public interface CommentAdapterInterface {
    void clear();
    Map<String, String> getEntry(int pos);
    int getLikes(int pos);
    int getUnLikes(int pos);
    int incrementLikes(int pos);
    int incrementUnLikes(int pos);
}
