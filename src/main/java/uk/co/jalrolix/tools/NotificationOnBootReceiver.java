/*
 * Starts NotificationStartAlarm whenever the broadcast arrives, so the daily alarm can be
 * rescheduled or cancelled.
 */
package uk.co.jalrolix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent is = new Intent(context, NotificationStartAlarm.class);
		context.startService(is);
	}

}
