/*
 * Decides whether the app may keep running offline, based on the time since the last login stored
 * as text under "date" and the day count in the offlineTimeOutDays resource. Within that window it
 * returns true and, from the main activity only, shows a one-time warning past half the window and
 * another in the last day; each is marked as seen only when its OK button is pressed. It returns
 * false after the window or on any parse error. With no stored date the result depends on the
 * isAppChooser flag.
 */
package com.raldevia.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldevia.codebase.GlobalValues;
import com.jaldatro.NewsApp.R;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class OfflineUtils {
	
	public static boolean doTimeOutCheck(Context context, boolean isMainActivity){
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		// The stored date must match the pattern below, or parse throws and the method returns
		// false.
		String lastLoginDate = settings.getString("date", "");
		boolean enabled = lastLoginDate.equals("") ? false : true;
		
		try{
			if (enabled) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss z");
				long lastLoginInMillis = sdf.parse(lastLoginDate).getTime();
				long currentTimeInMillis = System.currentTimeMillis();
				
				int offlineTimeOutDays = Integer.parseInt(context.getResources().getString(R.string.offlineTimeOutDays));
				// Integer division: 7 days gives a half mark of 3 days and a day-before mark of 6
				// days.
				int offlineTimeOutHalf = offlineTimeOutDays / 2;
				int offlineTimeOutDayBefore = offlineTimeOutDays - 1;					
	
				long timeoutInMillis = TimeUnit.DAYS.toMillis(offlineTimeOutDays);
				long halfTimeOutforNotification = TimeUnit.DAYS.toMillis(offlineTimeOutHalf);
				long dayBeforeTimeOutforNotification =  TimeUnit.DAYS.toMillis(offlineTimeOutDayBefore);
				long timeBeforeTimeout = lastLoginInMillis + timeoutInMillis;
				// time passed since the last login
				long elapsedMillis = currentTimeInMillis - lastLoginInMillis;
	
				// Same as elapsedMillis being below the full timeout.
				if (currentTimeInMillis < (timeBeforeTimeout) ) {
			
					//if more than half time out issue one warning message
					if ((elapsedMillis > halfTimeOutforNotification) 
							&& (elapsedMillis < dayBeforeTimeOutforNotification)){
						
						// The flag is set only from the OK button, so a dialog closed any other
						// way will show again on the next check.
						if (!settings.getBoolean("didSeeHalfTimeoutMessage", false)) {
							if (isMainActivity) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
								alertDialogBuilder.setMessage((context.getResources()
										.getString(R.string.half_time_offline)).replace(
										"@@@", Integer.toString(offlineTimeOutHalf)));

								alertDialogBuilder.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0,
													int arg1) {
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("didSeeHalfTimeoutMessage",
														true);
												editor.commit();
												arg0.dismiss();
											}

										});
								alertDialogBuilder.create().show();
							}
						}
	        		//if past the day before time out issue one warning message
					} else if ((elapsedMillis > dayBeforeTimeOutforNotification) 
							  && (elapsedMillis < timeoutInMillis)){
						if (!settings.getBoolean("didSeeDayBeforeTimeoutMessage", false)) {
							if(isMainActivity){
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
								// The number shown is offlineTimeOutDays minus
								// offlineTimeOutDayBefore, which is always 1, e.g. 7 - 6.
								alertDialogBuilder.setMessage((context.getResources()
										.getString(R.string.half_time_offline)).replace(
										"@@@", Integer.toString(offlineTimeOutDays - offlineTimeOutDayBefore)));

								alertDialogBuilder.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0,
													int arg1) {
												SharedPreferences.Editor editor = settings.edit();
												editor.putBoolean("didSeeDayBeforeTimeoutMessage",
														true);
												editor.commit();
												arg0.dismiss();
											}

										});
								alertDialogBuilder.create().show();
							}
						}
					}
					return true; // still within the offline time out
				}
				else {
					
					// Past the full timeout, for example 8 days after login with a 7-day setting.
					return false;
	        	}
			} else {
				// a single-app build never logs in, so it has no date to count from
				return !context.getResources().getBoolean(R.bool.isAppChooser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception occurred, such as an unparsable date or a non-numeric day
		// count.
		return false;
	}
}
