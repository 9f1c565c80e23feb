/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.meldelix.zjmontopia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldelix.zjmontopia.permission.C2D_MESSAGE";
    }
}
