/*
 * Stand-in for the string metric interface of SimMetrics 1.x (this old package is not served):
 * only what the app calls.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public interface InterfaceStringMetric {
    /** The similarity of two strings, from 0 (nothing alike) to 1 (the same). */
    float getSimilarity(String string1, String string2);
}
