// Stand-in for Google Play services' ConnectionResult: Play services is a device service that can't be
// had here. The stand-in client always connects, so no result of a failed connection is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {}
}
