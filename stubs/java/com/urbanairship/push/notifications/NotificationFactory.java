package com.urbanairship.push.notifications;

import android.content.Context;

/** Stand-in for Urban Airship's NotificationFactory: the type that PushManager.setNotificationFactory takes. */
public abstract class NotificationFactory {

	public NotificationFactory(Context context) {
	}
}
