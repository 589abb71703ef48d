/*
 * post notifies through the set factory; the registration setters are empty.
 */
package com.urbanairship.push;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.Set;

/**
 * Stand-in for Urban Airship's PushManager: no cloud to register with; names the push intents;
 * posts a push's notification through the app's factory.
 */
public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private NotificationFactory factory;

	public void setNotificationFactory(NotificationFactory factory) {
		this.factory = factory;
	}

	void post(Context context, PushMessage message, int notificationId) {
		if (factory != null)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId,
					factory.createNotification(message, notificationId));
	}

	/**
	 * Empty, like the two after it; the SDK acts on these settings.
	 */
	public void setPushEnabled(boolean enabled) {
	}

	public void setUserNotificationsEnabled(boolean enabled) {
	}

	public void setTags(Set<String> tags) {
	}
}
