// Stand-in for Google Play services' connection failure, which no registry here serves. The
// stand-in layer never fails to connect, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
