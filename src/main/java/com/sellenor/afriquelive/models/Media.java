/*
 * Holds arrays of feeds, radios, TVs and podcasts, with getters only for radios and podcasts.
 * toString prints each array's elements through Arrays.toString, which writes null for an unset
 * array.
 */
package com.sellenor.afriquelive.models;

import java.util.Arrays;

public class Media {
    private FEEDS[] FEEDS;
    private RADIOS[] RADIOS;
    private TVS[] TVS;
    private PODCASTS[] PODCASTS;

    public RADIOS[] getRADIOS() {
        return RADIOS;
    }

    public PODCASTS[] getPODCASTS() {
        return PODCASTS;
    }

    @Override
    public String toString(){
        return "Media{" +
                "FEEDS=" + Arrays.toString(FEEDS) +
                ", RADIOS=" + Arrays.toString(RADIOS) +
                ", TVS=" + Arrays.toString(TVS) +
                ", PODCASTS=" + Arrays.toString(PODCASTS) +
                 '}';
    }
}
