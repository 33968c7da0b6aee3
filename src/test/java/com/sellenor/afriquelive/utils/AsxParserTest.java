/*
 * Checks the ASX playlist parser on a well-formed playlist, a truncated one, null input, and one
 * with a malformed tag in the middle. The cases fix three rules: only refs inside an entry are
 * kept, in document order and whatever the case of the href attribute; a broken document still
 * yields the refs read before the break; and null gives an empty list.
 */
package com.sellenor.afriquelive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** ASX playlists give PlaybackService the stream addresses of a station. */
@RunWith(RobolectricTestRunner.class)
public class AsxParserTest {

    @Test
    public void collectsTheRefsOfTheEntriesInOrder() {
        // The ref before the first entry is left out of the expected list, and the first entry
        // spells HREF in capitals.
        String asx = "<asx version=\"3.0\"><title>Radio</title>"
                + "<ref href=\"http://before.example/ignored\"/>"
                + "<entry><ref HREF=\"http://streams.example/one\"/></entry>"
                + "<entry><ref href=\"http://streams.example/two\"/></entry></asx>";
        assertEquals(Arrays.asList("http://streams.example/one", "http://streams.example/two"),
                new AsxParser().parsing(asx));
    }

    @Test
    public void aBrokenPlaylistKeepsWhatWasReadBeforeTheError() {
        String asx = "<asx><entry><ref href=\"http://streams.example/one\"/></entry><entry><ref";
        assertEquals(Arrays.asList("http://streams.example/one"), new AsxParser().parsing(asx));
        assertTrue(new AsxParser().parsing(null).isEmpty());
    }

    @Test
    public void aPlaylistIsReadOnPastAnErrorUntilTheErrorRecurs() {
        // The second ref follows the malformed "<bad" tag and still has to come back, together
        // with the first.
        String asx = "<asx><entry><ref href=\"http://streams.example/one\"/></entry><bad <entry>"
                + "<ref href=\"http://streams.example/two\"/></entry></";
        assertEquals(Arrays.asList("http://streams.example/one", "http://streams.example/two"),
                new AsxParser().parsing(asx));
    }
}
