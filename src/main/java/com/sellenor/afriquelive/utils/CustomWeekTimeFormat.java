/*
 * Implements PrettyTime's TimeFormat to render a week duration as its absolute quantity followed
 * by one upper-case letter. The letter is the first character of WeekPluralName from PrettyTime's
 * resource bundle for the stored locale, or W by default. decorate returns the text unchanged, and
 * the unrounded methods delegate to the rounded ones.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomWeekTimeFormat implements TimeFormat{

    Locale mLocale;

    public CustomWeekTimeFormat(Locale locale){
        super();
        mLocale = locale;
    }

    @Override
    public String format(Duration duration) {

        // Resolved on every format call for the constructor's locale.
        ResourceBundle mResourceBundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String quantityName = "W";
        if(mResourceBundle.containsKey("WeekPluralName")) {
            // Example: "weeks" gives "W", so a quantity of -4 renders as "4 W". The value must
            // have at least one character.
            quantityName = mResourceBundle.getString("WeekPluralName").toUpperCase().substring(0,1);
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
