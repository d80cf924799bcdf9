/*
 * Holds the custom permission name string the app declares and uses.
 */
package com.dorvoto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.obtato.pop.permission.C2D_MESSAGE";
    }
}
