package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;

/**
 * Stand-in for Urban Airship's BaseIntentReceiver: turns the push broadcasts (PushManager.ACTION_*) into the
 * callbacks, with a PushMessage made of the intent's extras; a received push with a notification id is first
 * posted as a notification. An opened notification that the app does not handle starts the package's launch
 * activity, as the real SDK does.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		PushMessage message = new PushMessage(extras);
		int notificationId = extras.getInt(PushManager.EXTRA_NOTIFICATION_ID, -1);

		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			if (extras.containsKey(PushManager.EXTRA_NOTIFICATION_ID)) {
				UAirship.shared().getPushManager().post(context, message, notificationId);
				onPushReceived(context, message, notificationId);
			} else
				onBackgroundPushReceived(context, message);
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			boolean launched = onNotificationOpened(context, message, notificationId);
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (!launched && launch != null) {
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(launch);
			}
		} else if (PushManager.ACTION_NOTIFICATION_DISMISSED.equals(action)) {
			onNotificationDismissed(context, message, notificationId);
		}
	}

	protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

	protected abstract void onChannelRegistrationFailed(Context context);

	protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

	protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

	protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

	protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
			String buttonId, boolean isForeground);

	protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
