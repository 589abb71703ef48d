package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

/** Stand-in for Urban Airship's NotificationFactory: builds the notification the SDK posts for a push. */
public abstract class NotificationFactory {
	private final Context context;

	public NotificationFactory(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract Notification createNotification(PushMessage message, int notificationId);
}
