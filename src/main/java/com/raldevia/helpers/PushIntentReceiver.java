/*
 * Receives push events from the Urban Airship library and turns a tapped notification into a
 * pending deep link. The link is read from the push bundle into GlobalValues.urlFromPush and
 * checked for enough path segments. It is then sent on by broadcast, depending on whether an app
 * is selected and which screen is open. The other callbacks are empty, apart from a log line for a
 * received push.
 */
package com.raldevia.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Manages push notifications, and extends BaseIntentReceiver.
 */
public class PushIntentReceiver extends BaseIntentReceiver {

	private static final String TAG = "PushIntentReceiver";

	@Override
	protected void onChannelRegistrationSucceeded(Context context,
			String channelId) {
	}

	@Override
	protected void onChannelRegistrationFailed(Context context) {
	}

	/**
	 * Note that this method will NOT be called when a push is received and the
	 * app is in the background.
	 */
	@Override
	protected void onPushReceived(Context context, PushMessage message,
			int notificationId) {
		Log.i(TAG, "Received push notification. Alert: " + message.getAlert()
				+ ". Notification ID: " + notificationId);
	}

	@Override
	protected void onBackgroundPushReceived(Context context,
			PushMessage message) {
	}

	@Override
	protected boolean onNotificationOpened(Context context,
			PushMessage message, int notificationId) {
		Log.i(TAG, "User clicked notification. Alert: " + message.getAlert());
		Log.i(TAG,
				"User clicked notification. PushBundle().toString: "
						+ message.getPushBundle().toString());
		// special cases depending on which url field name

		String[] urlStrings = { "url", "URL", "Url", "UrL", "URl", "uRL", "urL",
				"uRl" };

		// Each spelling of the url key is tried, and a later non-empty match replaces an earlier
		// one; when none is found, urlFromPush keeps its previous value.
		for (String url : urlStrings) {
			String push = message.getPushBundle().getString(url, "");
			if (!push.equals("")) {
				GlobalValues.urlFromPush = push;
			}
		}

		if (!GlobalValues.urlFromPush.equals("")) {
			String[] splitUp = GlobalValues.urlFromPush.split("/");
			// make sure the link isn't super short
			if (splitUp.length >= 5) {
				Log.i("PUSHTEST",
						" pushintentreceiver - deep link url = "
								+ GlobalValues.urlFromPush);
				// A null app guid means no app is selected yet, so the link can only go to the app
				// chooser or be held on LoginActivity for after login.
				if (GlobalValues.appGuid == null) {
					if (GlobalValues.currentActivity != null) {
						if (GlobalValues.currentActivity instanceof AppChooserActivity) {
							Intent openFragment = new Intent("DeepLinkAppChooser");
							GlobalValues.getContext().sendBroadcast(openFragment);
						}
						else if (GlobalValues.currentActivity instanceof LoginActivity){
							LoginActivity.pushUrl = GlobalValues.urlFromPush;
							Log.i("PushIntentReceiver","App currently open at login");
							Intent openFragment = new Intent("MustLoginMessage");
							GlobalValues.getContext().sendBroadcast(openFragment);
						}						
					} else {
						Log.i("PushIntentReceiver","App doesn't have currentActivity. App was closed");
					}
				} else {
					// With an app selected, the DeepLink broadcast lets the open screen act on
					// urlFromPush.
					Intent openFragment = new Intent("DeepLink");
					GlobalValues.getContext().sendBroadcast(openFragment);
				}
			} else {
				Log.i("PushIntentReceiver", "Link not long enough to contain a guid");
				// A link that is too short is cleared so it is not acted on later.
				GlobalValues.urlFromPush = "";
				Toast.makeText(context, "Sorry - this link does not exist", Toast.LENGTH_SHORT).show();
			}
		} 

		return false;
	}

	@Override
	protected boolean onNotificationActionOpened(Context context,
			PushMessage message, int notificationId, String buttonId,
			boolean isForeground) {

		return false;
	}

	@Override
	protected void onNotificationDismissed(Context context,
			PushMessage message, int notificationId) {
	}
}
