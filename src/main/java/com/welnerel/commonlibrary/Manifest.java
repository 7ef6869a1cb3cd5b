/*
 * Exposes one permission name string as a compile-time constant, nested in a holder class.
 */
package com.welnerel.commonlibrary;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lanmevex.launcher.permission.JPUSH_MESSAGE";
    }
}
