/*
 * Robolectric tests of the newspaper list's settings dialog, driven as a user would drive them.
 * Each test opens a downloaded list through TestApp. It clicks one dialog button through choose,
 * then builds the activity that click recorded from its intent and types or taps in it. The
 * outcome is then read back from three places: NewsDbAdapter's rows, the default
 * SharedPreferences, and the list's own rows through names. The list must already be open and
 * showing before choose runs, because the settings button and the dialog are found from it.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.names;
import static it.jalvolia.newspaper.TestApp.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings dialog of the list: add a newspaper, choose the country, the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	/** Opens the settings dialog, clicks the button and returns what it started. */
	private static ShadowActivity.IntentForResult choose(newslist list, int button) {
		// The click shows the dialog, and ShadowDialog.getLatestDialog then returns it, so the
		// dialog's buttons are looked up in that dialog and not in the list.
		list.findViewById(R.id.settings).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(button).performClick();
		// Every button must dismiss the dialog as it starts its screen; one that leaves the dialog
		// showing fails here before any intent is read.
		assertFalse(settings.isShowing());
		// Robolectric only records startActivityForResult, and this takes the next recorded
		// intent, so each call of choose uses up exactly one.
		return shadowOf(list).getNextStartedActivityForResult();
	}

	private static NewsEdit openNewsEdit(newslist list) {
		ShadowActivity.IntentForResult add = choose(list, R.id.edit);
		return Robolectric.buildActivity(NewsEdit.class, add.intent).setup().get();
	}

	@Test
	public void addOwnNewspaperSavesAFavouriteOfTheCountryAndTellsTheServer() {
		newslist list = TestApp.openDownloadedList("US");
		ShadowActivity.IntentForResult add = choose(list, R.id.edit);
		// setup takes NewsEdit through create, start and resume, so its fields exist and can be
		// typed into.
		NewsEdit edit = Robolectric.buildActivity(NewsEdit.class, add.intent).setup().get();
		((EditText) edit.findViewById(R.id.name)).setText("Harbor Weekly");
		((EditText) edit.findViewById(R.id.url)).append("weekly.example/");
		edit.findViewById(R.id.confirm).performClick();

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The report is sent in the background, so the main looper is idled until it shows up; the
		// space in the name goes out as an underscore (Harbor Weekly becomes Harbor_Weekly).
		assertTrue(MainLooper.idleUntil(() -> NewsListScreenTest.reported(
				"ssl.newsreport.example news_user.php {url=http://weekly.example/, name=Harbor_Weekly, country=US}")));
		Cursor favourite = new NewsDbAdapter(list).fetchPrefsNews();
		assertEquals(1, favourite.getCount());
		assertEquals("Harbor Weekly", favourite.getString(favourite.getColumnIndexOrThrow("name")));
		assertEquals("http://weekly.example/", favourite.getString(favourite.getColumnIndexOrThrow("url")));
		// The added newspaper is stored as a favourite with rank 2, and its country name United
		// States is filled in from the ISO code US.
		assertEquals(2, favourite.getInt(favourite.getColumnIndexOrThrow("rank")));
		assertEquals("US", favourite.getString(favourite.getColumnIndexOrThrow("countryiso")));
		assertEquals("United States", favourite.getString(favourite.getColumnIndexOrThrow("country")));
		favourite.close();

		// The finished NewsEdit's result is not handed back by Robolectric, so it is delivered to
		// the list by hand; only then does the list reload and show the new row.
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertTrue(MainLooper.idleUntil(() -> names(list).contains("Harbor Weekly")));
	}

	@Test
	public void confirmAfterTheScreenWasTurnedKeepsTheOneRow() {
		newslist list = TestApp.openDownloadedList("US");
		ShadowActivity.IntentForResult add = choose(list, R.id.edit);
		ActivityController<NewsEdit> controller = Robolectric.buildActivity(NewsEdit.class, add.intent).setup();
		((EditText) controller.get().findViewById(R.id.name)).setText("Harbor Weekly");
		((EditText) controller.get().findViewById(R.id.url)).append("weekly.example/");

		// recreate destroys and rebuilds NewsEdit as a screen turn does. The typed text must
		// survive through saved state, and one confirm must still write exactly one row, not two.
		NewsEdit edit = controller.recreate().get();
		edit.findViewById(R.id.confirm).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Cursor favourite = new NewsDbAdapter(list).fetchPrefsNews();
		assertEquals(1, favourite.getCount());
		assertEquals("Harbor Weekly", favourite.getString(favourite.getColumnIndexOrThrow("name")));
		assertEquals("http://weekly.example/", favourite.getString(favourite.getColumnIndexOrThrow("url")));
		assertEquals("US", favourite.getString(favourite.getColumnIndexOrThrow("countryiso")));
		assertEquals(2, favourite.getInt(favourite.getColumnIndexOrThrow("rank")));
		favourite.close();
	}

	@Test
	public void cancelAnEmptyNameOrANonHttpUrlWriteNothing() {
		newslist list = TestApp.openDownloadedList("US");
		// The three attempts below must leave this total unchanged; count closes the cursor.
		int before = TestApp.count(new NewsDbAdapter(list).fetchAllNews());

		NewsEdit cancelled = openNewsEdit(list);
		((EditText) cancelled.findViewById(R.id.name)).setText("Harbor Weekly");
		// Cancel finishes NewsEdit without saving, even though a name was typed.
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());

		NewsEdit unnamed = openNewsEdit(list);
		((EditText) unnamed.findViewById(R.id.url)).append("weekly.example/");
		// A missing name with a valid url must not be saved.
		unnamed.findViewById(R.id.confirm).performClick();

		NewsEdit noHttp = openNewsEdit(list);
		((EditText) noHttp.findViewById(R.id.name)).setText("Harbor Weekly");
		((EditText) noHttp.findViewById(R.id.url)).setText("weekly.example");
		noHttp.findViewById(R.id.confirm).performClick();

		assertEquals(before, TestApp.count(new NewsDbAdapter(list).fetchAllNews()));
	}

	@Test
	public void countryChoiceListsTheCountriesStoresTheChoiceAndSwitchesTheList() {
		newslist list = TestApp.openDownloadedList("US");
		// visible attaches the window, so the rows get laid out and TestApp.row can find them.
		lang countries = Robolectric.buildActivity(lang.class, choose(list, R.id.country).intent).setup().visible().get();

		assertEquals(33, names(countries).size());
		assertEquals("Argentina", names(countries).get(0));
		assertEquals("United States", names(countries).get(32));
		ImageView flag = (ImageView) TestApp.row(countries, 0).findViewById(R.id.icon);
		// The first row, Argentina, shows the drawable R.drawable.ar as its flag.
		assertEquals(R.drawable.ar, shadowOf(flag.getDrawable()).getCreatedFromResId());

		// Row 31 is the country stored as GB; the click goes through the laid-out row view with
		// position and id 31.
		countries.getListView().performItemClick(TestApp.row(countries, 31), 31, 31);
		assertEquals("GB", prefs().getString("country", null));
		assertTrue(countries.isFinishing());
		// Once a new country is stored, the list reloads with only that country's three
		// newspapers, in this order.
		assertTrue(MainLooper.idleUntil(() -> names(list).equals(
				Arrays.asList("Highland Gazette", "Northern Evening Post", "The Thames Courier"))));
	}

	@Test
	public void settingsScreensEditTheKeysTheCodeReads() {
		newslist list = TestApp.openDownloadedList("US");
		PreferenceActivity settings = (PreferenceActivity) Robolectric
				.buildActivity(preferences_news.class, choose(list, R.id.settings).intent).setup().get();
		// These are the keys the rest of the app reads from the default SharedPreferences; any key
		// left out of the screens fails, with the key as the message.
		for (String key : new String[] { "country", "url", "user_agent", "fullscreen", "Desktopdialog", "notif" }) {
			assertTrue(key, settings.findPreference(key) != null);
		}
		ListPreference mode = (ListPreference) settings.findPreference("url");
		// The url key holds mobile or notmobile, and user_agent holds normal by default.
		assertArrayEquals(new CharSequence[] { "mobile", "notmobile" }, mode.getEntryValues());
		assertEquals("normal", ((ListPreference) settings.findPreference("user_agent")).getValue());

		// preferences_font is built without an intent. setValue writes through to the default
		// SharedPreferences at once, so the new font is readable straight away.
		PreferenceActivity font = Robolectric.buildActivity(preferences_font.class).setup().get();
		ListPreference size = (ListPreference) font.findPreference("font");
		assertEquals("auto", size.getValue());
		size.setValue("16");
		assertEquals("16", prefs().getString("font", null));
	}
}
