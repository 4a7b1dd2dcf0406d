// Stand-in for Play services' failure when they need an update.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
