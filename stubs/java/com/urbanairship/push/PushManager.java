package com.urbanairship.push;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Urban Airship's PushManager: no cloud to register with; keeps the tags; names the push intents;
 * posts a push's notification through the app's factory.
 */
public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
	public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
	public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
	public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";
	public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
	public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";

	private Set<String> tags = new HashSet<String>();
	private NotificationFactory factory;

	public void setNotificationFactory(NotificationFactory factory) {
		this.factory = factory;
	}

	void post(Context context, PushMessage message, int notificationId) {
		if (factory != null)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId,
					factory.createNotification(message, notificationId));
	}

	public void setPushEnabled(boolean enabled) {
	}

	public void setUserNotificationsEnabled(boolean enabled) {
	}

	public void setTags(Set<String> tags) {
		this.tags = new HashSet<String>(tags);
	}

	public Set<String> getTags() {
		return tags;
	}
}
