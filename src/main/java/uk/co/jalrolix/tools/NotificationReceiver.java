/*
 * Fired by the alarm that NotificationStartAlarm sets. When the GET_NOTIFICATION extra is present,
 * it starts NotificationIntentService with that same extra so the service will run a fetch.
 */
package uk.co.jalrolix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if ((intent.getExtras()!= null) && (intent.hasExtra(NotificationIntentService.GET_NOTIFICATION))){
			Intent not = new Intent(ctx, NotificationIntentService.class);
			not.putExtra(NotificationIntentService.GET_NOTIFICATION, 0);
			ctx.startService(not);
		} 
	}

}
