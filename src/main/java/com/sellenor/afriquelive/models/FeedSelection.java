/*
 * Records a selection that is either a category or a country feed, tagged by Type. Each
 * constructor sets only one of the two, so the other getter returns null, and nothing checks that
 * the Type matches the object given.
 */
package com.sellenor.afriquelive.models;

public class FeedSelection {

    public enum Type {
        COUNTRY_FEED, CATEGORY;
    }

    private Type type;
    private Categorie category;
    private CountryFeed countryFeed;

    public FeedSelection(Type type, Categorie category) {
        this.type = type;
        this.category = category;
    }

    public FeedSelection(Type type, CountryFeed countryFeed) {
        this.type = type;
        this.countryFeed = countryFeed;
    }


    public Type getType() {
        return type;
    }

    public Categorie getCategory() {
        return category;
    }

    public CountryFeed getCountryFeed() {
        return countryFeed;
    }
}
