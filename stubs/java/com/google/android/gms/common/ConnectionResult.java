package com.google.android.gms.common;

/** Stand-in for Google Play Services' ConnectionResult: only the SUCCESS code. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
