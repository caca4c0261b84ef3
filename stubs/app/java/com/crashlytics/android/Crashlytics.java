package com.crashlytics.android;

/**
 * Stand-in for Crashlytics' crash reporter, which Maven Central does not serve. It holds only the
 * members ATOL calls, and reports nothing.
 */
public class Crashlytics {

    /**
     * The key is dropped here, whereas the real Crashlytics attaches it to crash reports.
     */
    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
