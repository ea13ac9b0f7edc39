/*
 * Stand-in for Google Play services' ConnectionResult. Play services is an app of a device that
 * Robolectric doesn't have, so its client never connects; the app only receives this type.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
