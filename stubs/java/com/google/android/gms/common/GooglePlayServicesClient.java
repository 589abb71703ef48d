package com.google.android.gms.common;

import android.os.Bundle;

/** Stand-in for Google Play Services' GooglePlayServicesClient and its callback interfaces. */
public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
