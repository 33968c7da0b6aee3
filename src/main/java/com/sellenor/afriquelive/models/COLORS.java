/*
 * Holds one string per section key, including home and saved, which BADGES lacks, while BADGES has
 * keys such as fashion, cooking and design that are absent here. Nothing in the class sets or
 * returns the fields; toString prints them all, with null for any unset.
 */
package com.sellenor.afriquelive.models;

public class COLORS {
    private String news;
    private String tech;
    private String politics;
    private String bd;
    private String business;
    private String saved;
    private String social;
    private String gastronomy;
    private String videos;
    private String home;
    private String empty;
    private String mode;
    private String cars;
    private String culture;
    private String science;
    private String gossip;
    private String etsy;
    private String cinema;
    private String international;
    private String sport;
    private String finance;
    private String photography;

    @Override
    public String toString() {
        return "COLORS [news = " + news + ", tech = " + tech + ", politics = " + politics + ", bd = " + bd + ", business = " + business + ", saved = " + saved + ", social = " + social + ", gastronomy = " + gastronomy + ", videos = " + videos + ", home = " + home + ", empty = " + empty + ", mode = " + mode + ", cars = " + cars + ", culture = " + culture + ", science = " + science + ", gossip = " + gossip + ", etsy = " + etsy + ", cinema = " + cinema + ", international = " + international + ", sport = " + sport + ", finance = " + finance + ", photography = " + photography + "]";
    }
}
