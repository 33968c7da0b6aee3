/*
 * Collects the href values of ref elements that appear once an entry element has been seen in an
 * ASX playlist string. parsing creates an XmlPullParser over the string and walks its events,
 * handing each one to parseTag. parseTag reads the shared parser field and appends to the shared
 * entryList. The start_entry flag is cleared at START_DOCUMENT and set by the first entry tag; no
 * later event clears it, so every ref after that point is collected. Parse and I/O failures are
 * swallowed, and whatever was gathered up to then is returned.
 */
package com.sellenor.afriquelive.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsxParser
{
    XmlPullParser xmlpullparser;
    /**
     * Becomes true at the first entry start tag and stays true for the rest of the document.
     */
    boolean start_entry = false;

    /**
     * Replaced with a new list on each parsing call, so results from earlier calls are not carried
     * over.
     */
    ArrayList<String> entryList = null;

    public ArrayList<String> parsing (String asxcontent)
    {


        entryList = new ArrayList<String>();

        try {
            XmlPullParserFactory xmlfactory = XmlPullParserFactory.newInstance();
            xmlfactory.setNamespaceAware(true);

            xmlpullparser = xmlfactory.newPullParser();
            xmlpullparser.setInput(new StringReader(asxcontent));

            // If getEventType throws, this stays 0, which is XmlPullParser.START_DOCUMENT, so the
            // loop still runs.
            int eventtype = 0;
            try {
                eventtype = xmlpullparser.getEventType();
            } catch (XmlPullParserException e) {
            }

            String errorAt = null;
            while(eventtype != XmlPullParser.END_DOCUMENT){
                parseTag(eventtype);
                try {
                    eventtype = xmlpullparser.next();
                } catch (XmlPullParserException e)
                {
                    // Records where the first error happened, so the second loop can tell whether
                    // next() is still moving forward.
                    errorAt = xmlpullparser.getPositionDescription();
                    break;
                } catch (IOException e) {
                    break;
                }
            }

            // keep reading after a parse error, ignoring further errors, until one stays where
            // the last one stood
            while(eventtype != XmlPullParser.END_DOCUMENT){
                parseTag(eventtype);
                try {
                    eventtype = xmlpullparser.next();
                } catch (XmlPullParserException e) {
                    // Two errors in a row at the same position mean next() is making no progress,
                    // so the loop stops there.
                    if (xmlpullparser.getPositionDescription().equals(errorAt)) {
                        break;
                    }
                    errorAt = xmlpullparser.getPositionDescription();
                } catch (IOException e) {
                }}

        } catch (Exception e) {
        }

        // Never null; this is empty when no ref href was found or when parsing failed before any
        // was added.
        return entryList;
    }

    void parseTag (int eventtype)
    {

        switch (eventtype)
        {
            case XmlPullParser.START_DOCUMENT:
                start_entry = false;
                break;
            case XmlPullParser.START_TAG:
                if(xmlpullparser.getName() != null) {
                    if(xmlpullparser.getName().equalsIgnoreCase("entry")) {
                        start_entry = true;
                    }
                }

                if(start_entry == true) {
                    if(xmlpullparser.getName() != null) {
                        if (xmlpullparser.getName().equalsIgnoreCase("ref")) {
                            // XmlPullParser attribute names are case-sensitive, so HREF and href
                            // are tried separately. For example, Ref HREF="a" yields a, while
                            // Href="a" matches neither and adds nothing.
                            if (xmlpullparser.getAttributeValue(null, "HREF") != null) {
                                String HREF = xmlpullparser.getAttributeValue(null, "HREF");
                                entryList.add(HREF);

                                Log.i("", "entry : " + xmlpullparser.getAttributeValue(null, "HREF"));
                            } else if (xmlpullparser.getAttributeValue(null, "href") != null) {
                                String href = xmlpullparser.getAttributeValue(null, "href");
                                entryList.add(href);
                                Log.i("", "entry : " + href);
                            }
                        }
                    }
                }

                Log.i("", "START_TAG : "+ xmlpullparser.getName());
                Log.i("", "Attribute Name : "+xmlpullparser.getAttributeValue(null, "HREF"));

                break;
            case XmlPullParser.END_TAG:

                Log.i("", "END_TAG : " + xmlpullparser.getName());

                break;
            case XmlPullParser.TEXT:

                Log.i("valuee : ", xmlpullparser.getText() + "");
                break;

            default:
                break;
        }
    }
}
