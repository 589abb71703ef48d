package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

/** Stand-in for Urban Airship's UAirship: no cloud; shared() always answers, even before takeOff. */
public class UAirship {
	private static final UAirship shared = new UAirship();
	private final PushManager pushManager = new PushManager();

	public static void takeOff(Application application, AirshipConfigOptions options) {
	}

	public static UAirship shared() {
		return shared;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
