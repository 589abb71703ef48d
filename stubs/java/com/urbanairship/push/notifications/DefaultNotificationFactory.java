package com.urbanairship.push.notifications;

import android.content.Context;

/** Stand-in for Urban Airship's DefaultNotificationFactory: no cloud pushes arrive, so it builds no notifications. */
public class DefaultNotificationFactory extends NotificationFactory {

	public DefaultNotificationFactory(Context context) {
		super(context);
	}

	public void setSmallIconId(int smallIconId) {
	}
}
