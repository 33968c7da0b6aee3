package com.sellenor.afriquelive.models;

/**
 * The number of comments of an article (its title), as the server's CommentCount list gives it.
 */
public class CommentCount {
    private String article;
    private String count;

    public String getArticle() {
        return article;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
