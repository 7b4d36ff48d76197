/*
 * Stand-in for Google Play services location: how often and how accurately fixes are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    private final int priority;
    private final long intervalMillis;

    private LocationRequest(int priority, long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
    }

    /**
     * These getters are package-private in this stub, unlike Play services, where getPriority and
     * getIntervalMillis are public.
     */
    int getPriority() {
        return priority;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {

        private int priority;
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis);
        }
    }
}
