/*
 * Holds the package's custom permission strings for cloud-to-device messages and map data as
 * constants.
 */
package com.dorrania.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorrania.driver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dorrania.driver.permission.MAPS_RECEIVE";
    }
}
