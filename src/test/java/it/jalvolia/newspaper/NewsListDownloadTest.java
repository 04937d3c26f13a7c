/*
 * Tests how newspaper lists are downloaded from the newsfeed server and merged into the app's
 * database. Covered are the first launch, the Italian pre-list import, short or failing server
 * answers, and the tenth-launch update with its rollback. Each test seeds rows through db(), opens
 * newslist through TestApp, then uses MainLooper.idleUntil so background work can finish before
 * asserting on the shown names, the stored preferences and the latest toast.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.names;
import static it.jalvolia.newspaper.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lists downloaded from the newsfeed server: first launch, the Italian import, the update. */
@RunWith(RobolectricTestRunner.class)
public class NewsListDownloadTest {

	/**
	 * The toast expected whenever a download returns nothing usable. Three tests compare the
	 * latest toast against it.
	 */
	private static final String NO_NETWORK = "Sorry, no network connection. Please try again later";

	/**
	 * Opens a new adapter on the application's database, so rows can be seeded before an activity
	 * starts or read after it ends.
	 */
	private NewsDbAdapter db() {
		return new NewsDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@Test
	public void firstLaunchListsTheCountrysNewspapersAndStoresTheListVersion() {
		newslist list = TestApp.openList("US");

		// Both conditions are awaited together, so neither the list rows nor the stored version is
		// asserted before it has been written.
		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 3 && prefs().contains("DBversionForUS")));
		assertEquals(Arrays.asList("Daily Harbor", "Prairie Times", "The Capitol Ledger"), names(list));
		// The stored list version is kept per country, under "DBversionFor" plus the ISO code.
		assertEquals(5, prefs().getInt("DBversionForUS", 0));
		assertFalse(prefs().getBoolean("DBversionError", false));
	}

	@Test
	public void downloadKeepsAFavouriteOnceAndStarred() {
		// Daily Harbor is seeded before the first launch. Afterwards the list still has three
		// names, not four, and fetchPrefsNews counts one row, so the downloaded copy merged into
		// the existing favourite instead of duplicating it.
		db().createNews("Daily Harbor", "http://m.dailyharbor.example/", "US", 1, "United States", 1, 1);

		newslist list = TestApp.openList("US");

		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 3));
		assertEquals(Arrays.asList("Daily Harbor", "Prairie Times", "The Capitol Ledger"), names(list));
		assertEquals(1, TestApp.count(new NewsDbAdapter(list).fetchPrefsNews()));
	}

	@Test
	public void countryTheServerHasNoListForGivesNoNetworkAndDBversionError() {
		// The server has no list for JP. That must end in the no-network toast, the DBversionError
		// flag and an empty table, not in a partial list.
		newslist list = TestApp.openList("JP");

		assertTrue(MainLooper.idleUntil(() -> prefs().getBoolean("DBversionError", false)
				&& NO_NETWORK.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, names(list).size());
		assertEquals(0, TestApp.count(new NewsDbAdapter(list).fetchAllNews()));
	}

	private static boolean ticked(View row) {
		return ((CheckBox) row.findViewById(R.id.togglepref)).isChecked();
	}

	@Test
	public void italianFirstImportDeletesTheUntickedRows() {
		// An own newspaper added before the import is a favourite: shown, unticked, and kept.
		db().createNews("Voce del Porto", "http://vocedelporto.example/", "IT", 1, "Italia", 2, 1);
		newslist list = TestApp.openList("IT");
		// Italy's first launch does not list rows directly. It starts preNewsList for a result,
		// and newslist imports only after that result comes back.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(preNewsList.class.getName(), started.intent.getComponent().getClassName());

		preNewsList prelist = Robolectric.buildActivity(preNewsList.class, started.intent).setup().visible().get();
		// Five rows are offered: the four downloaded ones, all ticked, plus the own newspaper,
		// unticked. Clicking row 2 unticks L'Eco di Torino, so after the import 5 - 1 = 4 remain,
		// including the unticked own row, which the existing comment says is kept.
		assertTrue(MainLooper.idleUntil(() -> names(prelist).size() == 5));
		assertEquals("L'Eco di Torino", names(prelist).get(2));
		for (int i = 0; i < 4; i++) {
			assertTrue(ticked(TestApp.row(prelist, i)));
		}
		assertFalse(ticked(TestApp.row(prelist, 4)));
		TestApp.row(prelist, 2).findViewById(R.id.togglepref).performClick();
		// Scrolled rows reuse the views of others, here ticked ones: each shows its own state.
		ListAdapter rows = prelist.getListAdapter();
		// getView is handed the views of ticked rows 0 and 1 to reuse. Rows 4 and 2 must come back
		// unticked, so a stale tick would fail here.
		assertFalse(ticked(rows.getView(4, TestApp.row(prelist, 0), prelist.getListView())));
		assertFalse(ticked(rows.getView(2, TestApp.row(prelist, 1), prelist.getListView())));
		prelist.findViewById(R.id.imp).performClick();
		assertTrue(prelist.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prelist).getResultCode());

		// Robolectric does not deliver activity results by itself, so the OK result is handed to
		// newslist by hand to trigger the import.
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 4));
		assertEquals(Arrays.asList("Corriere del Nord", "Gazzetta Romana", "La Voce di Napoli", "Voce del Porto"),
				names(list));
	}

	@Test
	public void aShortOrFailingServerAnswerStoresNothingAndLeavesTheDatabaseUsable() {
		newslist list = TestApp.openDownloadedList("US");
		// onPostExecute is called directly on the main thread with the short answer "no", skipping
		// the network step.
		list.new downloadnewsforCountry().onPostExecute("no");
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());

		// The second statement fails (no url), so the first is rolled back with it.
		list.new storenewsall().execute("newspapers#INSERT INTO newspaper (name, url, countryiso) "
				+ "VALUES ('Extra', 'http://extra.example/', 'US');#INSERT INTO newspaper (name) VALUES ('No url');");
		assertTrue(MainLooper.idleUntil(() -> "Network problem. Please try again later!"
				.equals(ShadowToast.getTextOfLatestToast())));
		// Still three rows: neither 'Extra' nor 'No url' was stored.
		assertEquals(3, TestApp.count(db().fetchAllNews()));

		prefs().edit().putString("country", "IT").commit();
		// For country IT, a failed answer makes preNewsList finish. It still lists four rows from
		// the database, which shows the earlier rolled-back batch left it readable.
		preNewsList prelist = Robolectric.buildActivity(preNewsList.class).setup().get();
		prelist.new downloadnewsforCountry().onPostExecute("no");
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
		assertTrue(prelist.isFinishing());
		assertTrue(MainLooper.idleUntil(() -> names(prelist).size() == 4));
	}

	/** The 10th launch's update dialog for a US list stored as version 1; Upgrade is clicked. */
	private newslist upgrade() {
		// Stores US as list version 1, below the server's 5, and a usage count of 9, so that this
		// launch shows the update dialog.
		prefs().edit().putInt("DBversionForUS", 1).putInt("app_usage2", 9).commit();
		newslist list = TestApp.openList("US");
		assertTrue(MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.upgradebutt).performClick();
		return list;
	}

	@Test
	public void tenthLaunchUpgradeRefreshesFavouritesAndKeepsOwnAndDroppedOnesWithTheirUrls() {
		NewsDbAdapter db = db();
		// Four rows are seeded. After the update the list shows 5 names: the server's three, with
		// Daily Harbor merged, plus Old Gazette and My Town News. Gone Daily, seeded with 0 in the
		// fourth argument and absent from the server list, is not among them.
		db.createNews("Daily Harbor", "http://old.dailyharbor.example/", "US", 1, "United States", 1, 1);
		db.createNews("Old Gazette", "http://old.example/", "US", 1, "United States", 1, 1);
		db.createNews("My Town News", "http://mytown.example/", "US", 1, "United States", 2, 1);
		db.createNews("Gone Daily", "http://gone.example/", "US", 0, "United States", 1, 1);

		newslist list = upgrade();

		assertTrue(MainLooper.idleUntil(() -> prefs().getInt("DBversionForUS", 0) == 5 && names(list).size() == 5));
		assertEquals("Newspapers successfully updated", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Daily Harbor", "My Town News", "Old Gazette", "Prairie Times",
				"The Capitol Ledger"), names(list));
		Cursor favourites = db.fetchPrefsNews();
		Map<String, String> urls = new TreeMap<String, String>();
		// do-while reads the first row before moving on, so the cursor from fetchPrefsNews must
		// already sit on a row. The TreeMap sorts the names so that toString is stable.
		do {
			urls.put(favourites.getString(favourites.getColumnIndexOrThrow("name")),
					favourites.getString(favourites.getColumnIndexOrThrow("url")));
		} while (favourites.moveToNext());
		favourites.close();
		// Daily Harbor's old URL is replaced by the server's, while the two newspapers not on the
		// server keep the URLs they were seeded with.
		assertEquals("{Daily Harbor=http://m.dailyharbor.example/, My Town News=http://mytown.example/, "
				+ "Old Gazette=http://old.example/}", urls.toString());
	}

	@Test
	public void failingUpgradeRestoresTheListWithEachRowOnce() {
		NewsDbAdapter db = db();
		db.createNews("Daily Harbor", "http://old.dailyharbor.example/", "US", 1, "United States", 1, 1);
		db.createNews("Gone Daily", "http://gone.example/", "US", 0, "United States", 1, 1);
		// A leftover row that newspaper refuses (mynews is NOT NULL there) makes the update fail.
		db.execSQL(new String[] { "INSERT INTO newsupdate (name, url, countryiso, mynews) "
				+ "VALUES ('Broken', 'http://broken.example/', 'GB', NULL)" });

		upgrade();

		assertTrue(MainLooper.idleUntil(() -> "Problem in update process. Please try update again later"
				.equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the stored version stays at 1 and the Emergency flag is clear, so a
		// later launch can offer the update again.
		assertEquals(1, prefs().getInt("DBversionForUS", 0));
		assertFalse(prefs().getBoolean("Emergency", false));
		Cursor rows = db.fetchAllNews();
		List<String> restored = new ArrayList<String>();
		while (rows.moveToNext()) {
			restored.add(rows.getString(rows.getColumnIndexOrThrow("name")));
		}
		rows.close();
		// Each seeded row comes back exactly once, in table order, so the restore did not add
		// copies of rows that were already there.
		assertEquals(Arrays.asList("Daily Harbor", "Gone Daily"), restored);
	}
}
