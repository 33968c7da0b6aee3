/*
 * Implements PrettyTime's TimeFormat to render an hour duration as its absolute quantity followed
 * by a single upper-case letter. The letter is the first character of HourPluralName from
 * PrettyTime's resource bundle for the stored locale, or h when the bundle lacks that key.
 * decorate returns its text unchanged, so no past or future wording is added, and the unrounded
 * variants delegate to the rounded ones.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomHourTimeFormat implements TimeFormat{

    Locale mLocale;

    public CustomHourTimeFormat(Locale locale){
        super();
        mLocale = locale;
    }

    @Override
    public String format(Duration duration) {

        // The bundle is looked up on every format call; a locale with no bundle falls back through
        // the normal ResourceBundle search.
        ResourceBundle mResourceBundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String quantityName = "h";
        if(mResourceBundle.containsKey("HourPluralName")) {
            // Example: HourPluralName "hours" gives "H", so a quantity of -3 renders as "3 H". The
            // value must be non-empty for substring(0,1).
            quantityName = mResourceBundle.getString("HourPluralName").toUpperCase().substring(0,1);
        }
        return Math.abs(duration.getQuantity()) +" "+quantityName;
    }

    @Override
    public String decorate(Duration duration, String s) {
        return s;
    }

    @Override
    public String formatUnrounded(Duration duration) {
        return format(duration);
    }

    @Override
    public String decorateUnrounded(Duration duration, String s) {
        return decorate(duration, s);
    }
}
