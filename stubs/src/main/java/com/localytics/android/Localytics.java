/*
 * Stand-in for the Localytics analytics SDK, which Maven Central does not serve: it keeps
 * whether a session is open; there is no server, so nothing is uploaded.
 */
package com.localytics.android;

public final class Localytics {
    private static boolean sSessionOpen;

    private Localytics() {
    }

    public static void openSession() {
        sSessionOpen = true;
    }

    public static void closeSession() {
        sSessionOpen = false;
    }

    public static void upload() {
    }

    public static boolean isSessionOpen() {
        return sSessionOpen;
    }
}
