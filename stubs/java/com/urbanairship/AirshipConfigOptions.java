package com.urbanairship;

import android.content.Context;

/** Stand-in for Urban Airship's AirshipConfigOptions: the fields the app fills before takeOff. */
public class AirshipConfigOptions {
	public String gcmSender;
	public boolean inProduction;
	public String productionAppKey;
	public String productionAppSecret;
	public String developmentAppKey;
	public String developmentAppSecret;

	// The app sets every field it reads, so the defaults are empty.
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
