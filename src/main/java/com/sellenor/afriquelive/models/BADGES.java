/*
 * Holds one string per topic key, from politics to fashion, plus an empty entry.
 */
package com.sellenor.afriquelive.models;

public class BADGES {
    /**
     * The class declares no constructor, getters or setters, so inside it these values are read
     * only by toString, which lists every field as name = value in declaration order and prints
     * null for any field left unset.
     */
    private String politics;
    private String bd;
    private String videos;
    private String empty;
    private String mode;
    private String design;
    private String cinema;
    private String cooking;
    private String international;
    private String decoration;
    private String news;
    private String tech;
    private String business;
    private String social;
    private String gastronomy;
    private String technology;
    private String cars;
    private String marketing;
    private String culture;
    private String science;
    private String gossip;
    private String etsy;
    private String sport;
    private String finance;
    private String photography;
    private String fashion;

    @Override
    public String toString() {
        return "BADGES [politics = " + politics + ", bd = " + bd + ", videos = " + videos + ", empty = " + empty + ", mode = " + mode + ", design = " + design + ", cinema = " + cinema + ", cooking = " + cooking + ", international = " + international + ", decoration = " + decoration + ", news = " + news + ", tech = " + tech + ", business = " + business + ", social = " + social + ", gastronomy = " + gastronomy + ", technology = " + technology + ", cars = " + cars + ", marketing = " + marketing + ", culture = " + culture + ", science = " + science + ", gossip = " + gossip + ", etsy = " + etsy + ", sport = " + sport + ", finance = " + finance + ", photography = " + photography + ", fashion = " + fashion + "]";
    }
}
