/*
 * Stand-in for Google Play services location: the accuracy levels of a location request.
 */
package com.google.android.gms.location;

public final class Priority {

    /** Asks for the most accurate fixes, which the platform's GPS provider gives. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
