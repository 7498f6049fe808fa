/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.syrevan.Academia20;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syrevan.Academia20.permission.C2D_MESSAGE";
    }
}
