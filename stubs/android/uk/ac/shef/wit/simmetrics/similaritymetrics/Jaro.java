/*
 * Stand-in for SimMetrics 1.x's Jaro metric (this old package is not served): hands on to the
 * Jaro distance of the served net.ricecode string-similarity library.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import net.ricecode.similarity.JaroStrategy;

public class Jaro implements InterfaceStringMetric {
    private final JaroStrategy strategy = new JaroStrategy();

    @Override
    public float getSimilarity(String string1, String string2) {
        return (float) strategy.score(string1, string2);
    }
}
