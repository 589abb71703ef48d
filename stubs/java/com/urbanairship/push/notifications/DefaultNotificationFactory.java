package com.urbanairship.push.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

/**
 * Stand-in for Urban Airship's DefaultNotificationFactory: the push's alert under the small icon; a tap broadcasts
 * PushManager.ACTION_NOTIFICATION_OPENED with the push's extras, as the SDK does.
 */
public class DefaultNotificationFactory extends NotificationFactory {
	private int smallIconId;

	public DefaultNotificationFactory(Context context) {
		super(context);
	}

	public void setSmallIconId(int smallIconId) {
		this.smallIconId = smallIconId;
	}

	@Override
	public Notification createNotification(PushMessage message, int notificationId) {
		Intent opened = new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setPackage(getContext().getPackageName())
				.putExtras(message.getPushBundle());
		return new Notification.Builder(getContext()).setSmallIcon(smallIconId).setContentText(message.getAlert())
				.setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(getContext(), notificationId, opened,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
	}
}
