package com.fensalin.tracert.free;

/**
 * Holds permission names as constants, scoped to this package's name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to use the Google Maps Android API
         */
        public static final String MAPS_RECEIVE="com.fensalin.tracert.free.permission.MAPS_RECEIVE";
    }
}
