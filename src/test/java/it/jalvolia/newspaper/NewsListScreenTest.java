/*
 * Tests the newspaper list screen on a downloaded US list of three newspapers. Covered are prefix
 * search, starring and the favourites view, the mobile/desktop mode toggle with its tip dialog,
 * the long-press row menu, the rate and upgrade dialogs shown at given launch counts, and the
 * campaign launch counter. Dialogs are reached through ShadowDialog.getLatestDialog. Asynchronous
 * list refreshes are awaited with MainLooper.idleUntil.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.names;
import static it.jalvolia.newspaper.TestApp.prefs;
import static it.jalvolia.newspaper.TestApp.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import newsfeed.NewsfeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The newspaper list screen: search, favourites, the mode toggle, the row menu and the launch dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NewsListScreenTest {

	/**
	 * The exact agent string the mode toggle stores in the "user_agent" preference for desktop
	 * mode.
	 */
	private static final String DESKTOP_AGENT =
			"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.2 (KHTML, like Gecko) Chrome/6.0";

	/**
	 * Looks for a full line in the reports file written by NewsfeedServer. A missing file counts
	 * as not reported. An IOException is rethrown unchecked, so the helper can be used inside
	 * assertions.
	 */
	static boolean reported(String line) {
		try {
			return NewsfeedServer.REPORTS.exists()
					&& Files.readAllLines(NewsfeedServer.REPORTS.toPath()).contains(line);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Long-presses the row and picks the only item of its menu. */
	private static String pickRowMenuItem(newslist list, int position) {
		// A long press opens an AlertDialog. Asserting a single item makes the returned title show
		// which action this row offers.
		row(list, position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, items.getAdapter().getCount());
		String title = items.getAdapter().getItem(0).toString();
		shadowOf(items).performItemClick(0);
		return title;
	}

	@Test
	public void searchListsNamesStartingWithTheTextAndClearShowsAll() {
		newslist list = TestApp.openDownloadedList("US");
		// The current cursor is kept so the test can check that the search closes it when it swaps
		// in its own.
		Cursor shown = ((SimpleCursorAdapter) list.getListAdapter()).getCursor();

		((EditText) list.findViewById(R.id.search_text)).setText("pr");
		// "pr" matches "Prairie Times", so the prefix match ignores case. Clearing the search
		// brings all three names back.
		assertTrue(MainLooper.idleUntil(() -> names(list).equals(Collections.singletonList("Prairie Times"))));
		// The list the search replaced let go of its rows.
		assertTrue(shown.isClosed());

		list.findViewById(R.id.cancel).performClick();
		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 3));
	}

	@Test
	public void starAddsFavouriteToggleListsFavouritesAndUnstarringAsksBeforeRemoving() {
		newslist list = TestApp.openDownloadedList("US");

		// Starring a row adds it to the favourites at once. The favourites button then stores
		// "prefyes" and narrows the list to starred rows.
		row(list, 0).findViewById(R.id.togglepref).performClick();
		assertEquals("Daily Harbor added to prefs", ShadowToast.getTextOfLatestToast());

		list.findViewById(R.id.prefs).performClick();
		assertEquals("prefyes", prefs().getString("pref", null));
		assertTrue(MainLooper.idleUntil(() -> names(list).equals(Collections.singletonList("Daily Harbor"))));

		// Unstarring asks first: the row stays listed until OK is pressed.
		row(list, 0).findViewById(R.id.togglepref).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals("Remove Daily Harbor from your favourites?",
				((TextView) sure.findViewById(R.id.title_sure)).getText().toString());
		assertEquals(1, names(list).size());
		sure.findViewById(R.id.ok).performClick();
		assertTrue(MainLooper.idleUntil(() -> names(list).isEmpty()));
	}

	@Test
	public void modeToggleStoresTheModeAndShowsTheDesktopTipUntilDoNotShow() {
		newslist list = TestApp.openDownloadedList("US");

		// The first toggle switches to desktop mode. It stores "notmobile", the desktop agent and
		// gfilter false, and shows the desktop tip.
		list.findViewById(R.id.mode).performClick();
		assertEquals("notmobile", prefs().getString("url", null));
		assertEquals(DESKTOP_AGENT, prefs().getString("user_agent", null));
		assertFalse(prefs().getBoolean("gfilter", true));
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(list.getString(R.string.desktop_mode1),
				((TextView) tip.findViewById(R.id.title_desktop)).getText().toString());
		// The checkbox suppresses the tip. After two more toggles, back to mobile and again to
		// desktop, the latest dialog is still the same tip, so no new one was shown.
		tip.findViewById(R.id.checkbox).performClick();
		tip.findViewById(R.id.ok).performClick();
		assertFalse(tip.isShowing());

		list.findViewById(R.id.mode).performClick();
		assertEquals("mobile", prefs().getString("url", null));
		assertEquals("normal", prefs().getString("user_agent", null));
		assertTrue(prefs().getBoolean("gfilter", false));

		list.findViewById(R.id.mode).performClick();
		assertEquals("notmobile", prefs().getString("url", null));
		assertSame(tip, ShadowDialog.getLatestDialog());
	}

	@Test
	public void rowMenuRemovesAnAddedNewspaper() {
		// Harbor Weekly sorts second among four names, between Daily Harbor and Prairie Times. Its
		// menu offers removal, while a downloaded row such as row 0 offers a URL report instead.
		new NewsDbAdapter(RuntimeEnvironment.getApplication()).open()
				.createNews("Harbor Weekly", "http://weekly.example/", "US", 1, "United States", 2, 0);
		newslist list = TestApp.openDownloadedList("US");
		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 4));
		assertEquals("Harbor Weekly", names(list).get(1));

		assertEquals("Remove added news", pickRowMenuItem(list, 1));
		assertEquals("Harbor Weekly cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(MainLooper.idleUntil(() -> names(list).size() == 3));
		assertFalse(names(list).contains("Harbor Weekly"));
	}

	@Test
	public void rowMenuReportsAListedNewspapersUrlToTheServer() {
		newslist list = TestApp.openDownloadedList("US");

		assertEquals("Report incorrect url", pickRowMenuItem(list, 0));
		Dialog report = ShadowDialog.getLatestDialog();
		assertEquals("Daily Harbor", ((TextView) report.findViewById(R.id.newsbug1)).getText().toString());
		((EditText) report.findViewById(R.id.comment)).setText("Wrong address");
		report.findViewById(R.id.send).performClick();

		assertTrue(MainLooper.idleUntil(() -> "Thank you for reporting the bug...".equals(ShadowToast.getTextOfLatestToast())));
		// The expected line carries the row's stored URL, and the comment's space appears as an
		// underscore.
		assertTrue(reported("ssl.newsfeed.example news_bug.php {url=http://m.dailyharbor.example/, comment=Wrong_address}"));
		assertFalse(report.isShowing());
	}

	@Test
	public void thirdLaunchShowsTheRateDialogAndNinthTheUpgradeDialogWithThePurchase() {
		// A stored usage of 2 makes this the third launch, which shows the rate dialog. A stored
		// usage of 8 makes it the ninth, where Purchase opens the market page and closes the
		// dialog.
		prefs().edit().putLong("app_usage", 2).commit();
		TestApp.openDownloadedList("US");
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.skip_rate) != null);

		prefs().edit().putLong("app_usage", 8).commit();
		newslist ninth = TestApp.openList("US");
		Dialog upgrade = ShadowDialog.getLatestDialog();
		upgrade.findViewById(R.id.purchase).performClick();
		Intent market = shadowOf(ninth).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=it.jalvolia.newspaperpro", market.getDataString());
		assertFalse(upgrade.isShowing());
	}

	@Test
	public void campaignProviderHoldsOneRowWithTheLaunchCount() {
		// After three launches the provider holds a single row with opentimes 3, so the count is
		// kept in that one row and not by adding a row per launch.
		TestApp.openDownloadedList("US");
		TestApp.openList("US");
		TestApp.openList("US");

		Cursor campaign = RuntimeEnvironment.getApplication().getContentResolver()
				.query(NewspaperProviderCampaign.CONTENT_URI, null, null, null, null);
		assertEquals(1, campaign.getCount());
		campaign.moveToFirst();
		assertEquals(3, campaign.getInt(campaign.getColumnIndexOrThrow("opentimes")));
		campaign.close();
	}
}
