package com.google.android.gms.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/** Stand-in for Google Play Services' LocationClient: connects at once and reports onConnected on the main thread. */
public class LocationClient implements GooglePlayServicesClient {
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}
}
