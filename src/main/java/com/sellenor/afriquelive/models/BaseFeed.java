/*
 * Groups COLORS, RSS and BADGES objects with a GROUPS string array; only RSS and GROUPS have
 * getters, and toString prints all four.
 */
package com.sellenor.afriquelive.models;

public class BaseFeed {
    private COLORS COLORS;
    private RSS RSS;
    private BADGES BADGES;
    private String[] GROUPS;

    public RSS getRSS() {
        return RSS;
    }

    public String[] getGROUPS() {
        return GROUPS;
    }

    @Override
    public String toString() {
        return "BaseFeed [COLORS = " + COLORS + ", RSS = " + RSS + ", BADGES = " + BADGES + ", GROUPS = " + GROUPS + "]";
    }
}
