/*
 * Holds the name of the app's custom permission as a string constant.
 */
package com.sellenor.africanews;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.sellenor.africanews.permission.C2D_MESSAGE";
    }
}
