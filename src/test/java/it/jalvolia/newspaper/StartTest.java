/*
 * Tests of the launcher activity start. They check what it writes to the default SharedPreferences
 * on first launch and how it picks the country from the JVM default Locale. They also check how it
 * recovers the newspaper table when the Emergency flag is set. Several tests change the default
 * Locale, and restoreLocale puts back the value captured when the test object was made, so no test
 * leaks a locale into the next.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * JUnit makes a new object for each test, so this holds the locale as it was before that test
	 * changed it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void firstLaunchAppliesDefaultsStoresDeviceCountryAndOpensList() {
		// The device country is taken from the default Locale: Locale.FRANCE gives the stored
		// country FR.
		Locale.setDefault(Locale.FRANCE);
		start activity = Robolectric.buildActivity(start.class).setup().get();

		SharedPreferences prefs = prefs();
		assertEquals("mobile", prefs.getString("url", null));
		assertEquals("normal", prefs.getString("user_agent", null));
		assertTrue(prefs.getBoolean("Desktopdialog", false));
		assertTrue(prefs.getBoolean("notif", false));
		assertEquals("FR", prefs.getString("country", null));
		// start also sets actrunning to true before it opens the list.
		assertTrue(prefs.getBoolean("actrunning", false));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(newslist.class.getName(), next.getComponent().getClassName());
		// start hands on to newslist and finishes, so it does not stay on the back stack.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unsupportedCountryBecomesUsAndStoredCountryStays() {
		// ZA is not one of the supported countries, so US is stored in its place.
		Locale.setDefault(new Locale("en", "ZA"));
		Robolectric.buildActivity(start.class).setup();
		assertEquals("US", prefs().getString("country", null));

		// On the second launch the already stored US wins over the now French locale; the device
		// country is only used while none is stored.
		Locale.setDefault(Locale.FRANCE);
		Robolectric.buildActivity(start.class).setup();
		assertEquals("US", prefs().getString("country", null));
	}

	@Test
	public void emergencyRestoresBackupBeforeTablenodeleteClearsLeftovers() {
		NewsDbAdapter db = new NewsDbAdapter(RuntimeEnvironment.getApplication()).open();
		// One row is backed up, then the live table is emptied and a leftover row is put into
		// newsupdate. Doing nothing would therefore give 0 rows and 1 leftover, which the
		// assertions tell apart from a real restore.
		db.createNews("Backup Daily", "http://backup.example", "US", 0, "United States", 1, 1);
		db.dobackup();
		db.execSQL(new String[] { "DELETE FROM newspaper",
				"INSERT INTO newsupdate (name, url, countryiso) VALUES ('Left Over', 'http://left.example', 'US')" });
		prefs().edit().putBoolean("Emergency", true).putBoolean("Tablenodelete", true).commit();

		// With both flags set, start must restore the backup first, then drop newspaperbk and
		// clear newsupdate.
		Robolectric.buildActivity(start.class).setup();

		db.open();
		Cursor rows = db.fetchAllNews();
		assertEquals(1, rows.getCount());
		rows.close();
		assertFalse(db.isTableExists("newspaperbk"));
		// newsupdate is read with a raw query on the news database, because NewsDbAdapter's fetch
		// methods are not used for that table.
		Cursor update = RuntimeEnvironment.getApplication().openOrCreateDatabase("news", 0, null)
				.rawQuery("SELECT * FROM newsupdate", null);
		assertEquals(0, update.getCount());
		update.close();
		db.close();
	}

	@Test
	public void emergencyWithoutABackupStillOpensTheListWithItsRows() {
		NewsDbAdapter db = new NewsDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createNews("Daily Harbor", "http://m.dailyharbor.example/", "US", 0, "United States", 1, 1);
		db.close();
		// Only Emergency is set and dobackup was never called, so there is nothing to restore; the
		// list must still open and show the row already there.
		prefs().edit().putBoolean("Emergency", true).putString("country", "US").commit();

		start activity = Robolectric.buildActivity(start.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		newslist list = Robolectric.buildActivity(newslist.class, next).setup().visible().get();
		assertTrue(MainLooper.idleUntil(() -> TestApp.names(list).equals(Arrays.asList("Daily Harbor"))));
	}
}
