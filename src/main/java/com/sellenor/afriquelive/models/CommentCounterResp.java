/*
 * Carries a nickname, a response string, a counter string and an array of CommentCount entries;
 * only the array has a getter, and toString prints all four.
 */
package com.sellenor.afriquelive.models;

public class CommentCounterResp {
    private String NICKNAME;
    private String RESP;
    private CommentCount[] CommentCount;
    private String COMMENTS_COUNTER;

    public CommentCount[] getCommentCount() {
        return CommentCount;
    }

    @Override
    public String toString() {
        return "ClassPojo [NICKNAME = " + NICKNAME + ", RESP = " + RESP + ", CommentCount = " + CommentCount + ", COMMENTS_COUNTER = " + COMMENTS_COUNTER + "]";
    }
}
