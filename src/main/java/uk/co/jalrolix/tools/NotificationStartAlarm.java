/*
 * Reads the enabled preference and either schedules a single wake-up alarm for the next 17:30 or
 * cancels that alarm. The alarm broadcasts to NotificationReceiver with the GET_NOTIFICATION
 * extra, and that receiver starts the fetch. The alarm uses set rather than a repeating call, so
 * it fires once per scheduling. Setting an alarm again with an equal PendingIntent replaces the
 * earlier one.
 */
package uk.co.jalrolix.tools;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class NotificationStartAlarm extends IntentService {
    public NotificationStartAlarm() {
		super("NotificationStartAlarm");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int hourNotif_start = 17;
		int minuteNotif_start = 30;
		int secNotif_start = 0;
		Boolean  notifenabled =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(NotificationIntentService.NOTIFICATION_ENABLED, true);
		if (notifenabled ){ //If we enabled notif then
			AlarmManager alarmnotif = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intentalarm =  new Intent(this, NotificationReceiver.class);
			intentalarm.putExtra(NotificationIntentService.GET_NOTIFICATION, 0);
			// Both branches build the same intent with request code 0, so the PendingIntent built
			// in the disabled branch matches this one, and cancel removes the alarm scheduled
			// here.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentalarm, 0);
			// The alarm is set for today at 17:30:00. Milliseconds are left as they are. If that
			// time has already passed, it is set for the next day.
			Calendar timeStart = Calendar.getInstance();
			timeStart.set(Calendar.HOUR_OF_DAY, hourNotif_start);
			timeStart.set(Calendar.MINUTE, minuteNotif_start); 
			timeStart.set(Calendar.SECOND, secNotif_start);
			// For example, a run at 18:00 gives tomorrow at 17:30, while a run at 09:00 gives
			// today at 17:30.
			if (timeStart.before(Calendar.getInstance())) {
				timeStart.add(Calendar.DAY_OF_MONTH, 1);
			}
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			alarmnotif.set(AlarmManager.RTC_WAKEUP, timeStart.getTimeInMillis(), pendingIntent);
		} else { //If value disabled
			try{
				AlarmManager alarmnotif = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent intentalarm =  new Intent(this, NotificationReceiver.class);
				intentalarm.putExtra(NotificationIntentService.GET_NOTIFICATION, 0);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentalarm, 0);
				Calendar timeStart = Calendar.getInstance();
				timeStart.set(Calendar.HOUR_OF_DAY, hourNotif_start);
				timeStart.set(Calendar.MINUTE, minuteNotif_start); 
				timeStart.set(Calendar.SECOND, secNotif_start);
				// Cancelling removes any pending alarm for this PendingIntent; any exception is
				// logged and ignored.
				alarmnotif.cancel(pendingIntent);
			} catch (Exception e){
				e.printStackTrace();
			}
		}	
	}		
}
