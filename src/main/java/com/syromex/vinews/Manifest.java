/*
 * String constant naming the app's C2D_MESSAGE permission.
 */
package com.syromex.vinews;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syromex.vinews.permission.C2D_MESSAGE";
    }
}
