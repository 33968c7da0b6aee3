package com.sellenor.afriquelive.models;

/**
 * A language spoken in a country, one entry of Config.COUNTRIES_LANG.
 */
public class Languages {
    private String country;
    private String language;

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }
}
