/*
 * Tests of the notification chain, with the test playing the system's part. A boot broadcast
 * reaches a receiver that starts NotificationStartAlarm, which sets an RTC_WAKEUP alarm for 17:30.
 * Firing that alarm reaches NotificationReceiver, which starts NotificationIntentService; the
 * service fetches from the newsfeed server and posts the notification. The delivering, idling and
 * running of services is done by hand, in that order. localHour changes the JVM default time zone,
 * and restoreTimeZone puts back the zone captured for each test.
 */
package uk.co.jalrolix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.jalvolia.newspaper.MainLooper;
import it.jalvolia.newspaper.start;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import newsfeed.NewsfeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The notification chain as Android runs it; the test plays the system's part (it delivers the
 * broadcasts, runs the started services and fires the alarm).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final TimeZone zone = TimeZone.getDefault();
	private Application app;

	@Before
	public void setUp() throws Exception {
		NewsfeedServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs the service the app started last, as the system would, and returns its intent. */
	private Intent runStartedService(Class<? extends android.app.Service> service) {
		// getNextStartedService uses up the recorded intent, so each call runs the next service in
		// the order it was started. onCreate and onStartCommand are then run with flags 0 and
		// startId 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		return started;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Puts the machine in a time zone where it is now about the given hour, whatever the clock says. */
	private static void localHour(int hour) {
		long day = 24 * 3600000L;
		// The offset makes local time exactly hour:00 at the moment of the call. Example: for hour
		// 20 at 03:00 UTC the offset is 17 h, which is over 12 h, so it becomes -7 h, and local
		// time is 20:00 of the previous day. The fold keeps the offset within plus or minus 12 h.
		long offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/** The day of the year of the alarm's 17:30 trigger, which must lie ahead. */
	private int eveningAlarmDay() {
		// The alarm may be set from a background step, so the looper is idled until one is
		// scheduled.
		assertTrue(MainLooper.idleUntil(() -> alarms().peekNextScheduledAlarm() != null));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals(0, at.get(Calendar.SECOND));
		// Day of the year is read in the test's time zone, so it can be compared with today or
		// tomorrow in that same zone.
		return at.get(Calendar.DAY_OF_YEAR);
	}

	@Test
	public void bootSetsTheEveningAlarmWhichLeadsToTheServedNotificationOnce() throws Exception {
		localHour(10);
		// The boot broadcast only reaches the receiver once the main looper is idled, and the
		// receiver is what records the start of NotificationStartAlarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(NotificationStartAlarm.class);
		// At 10:00 the 17:30 trigger is still ahead today, so the alarm's day is today's.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), eveningAlarmDay());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());

		// Sending the PendingIntent stands for the alarm going off; the idle delivers it to
		// NotificationReceiver, which records the start of NotificationIntentService.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(NotificationIntentService.class);
		// The service fetches from the server in the background, so the test waits for the post.
		assertTrue(MainLooper.idleUntil(() -> notifications().size() == 1));
		Notification shown = notifications().get(0);
		assertEquals("New newspapers for your country", shown.tickerText.toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(start.class.getName(), opens.getComponent().getClassName());
		assertEquals(NotificationIntentService.START_APP_FROM_NOTIFICATION, opens.getAction());
		// The served notification's id, 7, is kept in the preferences.
		assertEquals(7, prefs().getInt(NotificationIntentService.NOTIFICATION_ID, 0));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Intent again = new Intent(app, NotificationIntentService.class);
		again.putExtra(NotificationIntentService.GET_NOTIFICATION, 0);
		// Run again after the shade is cleared, the service must post nothing within 3000 ms,
		// because the stored id 7 marks the served notification as already shown.
		Robolectric.buildService(NotificationIntentService.class, again).create().startCommand(0, 2);
		assertFalse(MainLooper.idleUntil(() -> !notifications().isEmpty(), 3000));
	}

	@Test
	public void notifOffCancelsTheAlarmAndTheReceiverNeedsGetNotification() {
		// Started in the evening, after 17:30, the alarm is for the next day's.
		localHour(20);
		Intent start = new Intent(app, NotificationStartAlarm.class);
		Robolectric.buildService(NotificationStartAlarm.class, start).create().startCommand(0, 1);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), eveningAlarmDay());

		// With notifications turned off, the same service run with startId 2 must cancel the alarm
		// it set before.
		prefs().edit().putBoolean(NotificationIntentService.NOTIFICATION_ENABLED, false).commit();
		Robolectric.buildService(NotificationStartAlarm.class, start).create().startCommand(0, 2);
		assertTrue(MainLooper.idleUntil(() -> alarms().getScheduledAlarms().isEmpty()));

		// An intent without GET_NOTIFICATION must not start the service.
		new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).putExtra("other", 1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void urlwebNotificationWithAmpersandsPostsTheWholeTextAndOpensTheWholeUrl() {
		NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
		// onPostExecute is called straight on the main thread with a served body, so no download
		// takes place; the & characters are left unescaped in both the text and the url.
		service.new AsyncQuery().onPostExecute("<notif><id>8</id><text>Ferries & buses: the new timetable</text>"
				+ "<action type=\"urlweb\">http://m.dailyharbor.example/ferry.html?day=mon&dir=north</action></notif>");

		assertTrue(MainLooper.idleUntil(() -> notifications().size() == 1));
		assertEquals("Ferries & buses: the new timetable", notifications().get(0).tickerText.toString());
		Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		// The whole url is kept, with both query parts on either side of the &.
		assertEquals("http://m.dailyharbor.example/ferry.html?day=mon&dir=north", opens.getDataString());
		assertEquals(8, prefs().getInt(NotificationIntentService.NOTIFICATION_ID, 0));

		// An empty text is no notification; it does not take the id's value as its text.
		service.new AsyncQuery().onPostExecute("<notif><id>9</id><text></text><action type=\"\"></action></notif>");
		// Nothing new is posted within 2000 ms, and the stored id stays at 8.
		assertFalse(MainLooper.idleUntil(() -> notifications().size() > 1, 2000));
		assertEquals(8, prefs().getInt(NotificationIntentService.NOTIFICATION_ID, 0));

		// An action without a type attribute is the default notification, which opens the app.
		service.new AsyncQuery().onPostExecute("<notif><id>10</id><text>Evening edition</text><action>more</action></notif>");
		assertTrue(MainLooper.idleUntil(() -> notifications().size() == 2));
		// The default notification is read back under id 342, and the earlier urlweb notification
		// is still posted beside it, which makes two in all.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(342);
		assertEquals("Evening edition", shown.tickerText.toString());
		assertEquals(start.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
