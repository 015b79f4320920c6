/*
 * Holds the app's custom permission names as string constants.
 */
package com.fenretec.mobile;

public final class Manifest {
    
    public static final class permission {
        
        public static final String C2D_MESSAGE = "com.fenretec.mobile.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.fenretec.mobile.permission.MAPS_RECEIVE";
    }
}
