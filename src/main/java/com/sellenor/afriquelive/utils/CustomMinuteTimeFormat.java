/*
 * Implements PrettyTime's TimeFormat to render a minute duration as its absolute quantity and a
 * three-character unit. The unit is the first three characters of MinutePluralName from
 * PrettyTime's resource bundle for the stored locale, with case kept, or min when the key is
 * absent. decorate leaves the text as is, and the unrounded methods reuse the rounded ones.
 */
package com.sellenor.afriquelive.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.TimeFormat;

public class CustomMinuteTimeFormat implements TimeFormat{

    Locale mLocale;

    public CustomMinuteTimeFormat(Locale locale){
        super();
        mLocale = locale;
    }

    @Override
    public String format(Duration duration) {

        // Fetched again on each call, using the locale given at construction.
        ResourceBundle mResourceBundle = ResourceBundle.getBundle("org.ocpsoft.prettytime.i18n.Resources", mLocale);
        String quantityName = "min";
        if(mResourceBundle.containsKey("MinutePluralName")) {
            // Example: "minutes" gives "min", so a quantity of -5 renders as "5 min". The value
            // needs at least three characters, or substring throws.
            quantityName = mResourceBundle.getString("MinutePluralName").substring(0,3);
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
