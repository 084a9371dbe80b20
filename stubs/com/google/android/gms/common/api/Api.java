// Stand-in for Google Play services' Api: Play services is a device service that can't be had here.
// An Api only names what a client is built for (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
