/*
 * Tests saving an article for offline reading and the reading list that shows saved pages. Before
 * each test, storage is marked as mounted and a downloaded US list is opened. save() clicks Save
 * in the article's tools dialog and waits for the toast that ends the save. saved() queries the
 * offline-pages provider, and the reading list is reached from the list's settings dialog. Files
 * are checked under newsapp/<locator>/index.html on external storage.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import it.jalvolia.newspaper.Newspaper_cp.NewsColumns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saving an article offline from the tools dialog, and the reading list of saved pages. */
@RunWith(RobolectricTestRunner.class)
public class ReadingListTest {

	private newslist list;

	@Before
	public void openList() {
		// Storage is mounted before each test; one test removes it to get the SD-card error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list = TestApp.openDownloadedList("US");
	}

	/**
	 * Queries in the provider's default order, the same one MyReadingListActivity uses.
	 */
	private static Cursor saved() {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(NewsColumns.CONTENT_URI, null, null, null, NewsColumns.DEFAULT_SORT_ORDER);
	}

	/** Saves the article from its tools dialog and returns the toast it ends with. */
	private static String save(Newsarticoli article) {
		int toasts = ShadowToast.shownToastCount();
		NewsarticoliTest.tools(article).findViewById(R.id.save).performClick();
		// A finished save is detected by two new toasts, counted from the total before the click.
		// The second one, read as the latest, is the result.
		assertTrue(MainLooper.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveWritesTheCleanedPageAndAddsItsRow() throws Exception {
		Newsarticoli article = TestApp.openArticle(list, 0);
		String title = NewsarticoliTest.web(article).getTitle();

		assertEquals(article.getString(R.string.save_success), save(article));

		Cursor row = saved();
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(title, row.getString(row.getColumnIndexOrThrow(NewsColumns.TITLE)));
		assertEquals("http://m.dailyharbor.example/", row.getString(row.getColumnIndexOrThrow(NewsColumns.ONLINE_URL)));
		assertTrue(row.getLong(row.getColumnIndexOrThrow(NewsColumns.DOWNLOAD_TIME)) > 0);
		String locator = row.getString(row.getColumnIndexOrThrow(NewsColumns.LOCATOR));
		row.close();
		// The locator begins with the newspaper's name, and the page is written to the same path
		// MyReadingListActivity rebuilds from it.
		assertTrue(locator.startsWith("Daily Harbor"));
		File page = new File(Environment.getExternalStorageDirectory(), "newsapp/" + locator + "/index.html");
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		// The saved page holds only the page body without an <html> tag, starting with the title
		// as <h1>, and keeps accented text such as "café" and "à" through UTF-8.
		assertTrue(html.contains("<h1>" + title + "</h1>"));
		assertTrue(html.contains("Harbor bridge reopens after repairs"));
		assertTrue(html.contains("The quay café serves lunch à la carte again."));
		assertFalse(html.contains("<html"));
	}

	@Test
	public void saveIsRefusedInDesktopModeWithoutStorageAndForAPageTheServerLacks() {
		Newsarticoli article = TestApp.openArticle(list, 0);
		// In desktop mode the save is refused right away with an alert and no toast, so save() is
		// not used here. The mode is then set back to mobile.
		prefs().edit().putString("url", "notmobile").commit();
		NewsarticoliTest.tools(article).findViewById(R.id.save).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, you can't save articles in Desktop mode...",
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		prefs().edit().putString("url", "mobile").commit();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(article.getString(R.string.sd_card_error), save(article));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2's page cannot be fetched from the server. This gives save_error, and across all
		// three refusals no row is stored.
		assertEquals(article.getString(R.string.save_error), save(TestApp.openArticle(list, 2)));
		assertEquals(0, TestApp.count(saved()));
	}

	@Test
	public void readingListShowsSavedPagesNewestFirstAndOpensTheSavedCopyWithoutANetwork() {
		Newsarticoli harbor = TestApp.openArticle(list, 0);
		// Prairie Times is saved after Daily Harbor, so with newest first it must head the reading
		// list.
		save(harbor);
		Newsarticoli prairie = TestApp.openArticle(list, 1);
		save(prairie);
		String prairieTitle = NewsarticoliTest.web(prairie).getTitle();
		// With no active network, the saved copy must still open while an online article must not.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		list.findViewById(R.id.settings).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.reading).performClick();
		Intent reading = shadowOf(list).getNextStartedActivity();
		MyReadingListActivity readingList = Robolectric.buildActivity(MyReadingListActivity.class, reading).setup().visible().get();

		assertEquals(2, readingList.getListAdapter().getCount());
		assertEquals(Arrays.asList(prairieTitle, NewsarticoliTest.web(harbor).getTitle()), titles(readingList));

		// Tapping row 0 yields an intent with a file URI to index.html inside the Prairie Times
		// folder, and with its title as the name.
		readingList.getListView().performItemClick(TestApp.row(readingList, 0), 0, 0);
		Intent open = shadowOf(readingList).getNextStartedActivity();
		assertEquals(Newsarticoli.class.getName(), open.getComponent().getClassName());
		assertEquals(prairieTitle, open.getStringExtra("name"));
		File copy = new File(Uri.parse(open.getStringExtra("URL")).getPath());
		assertEquals("index.html", copy.getName());
		assertTrue(copy.isFile());
		assertTrue(copy.getParentFile().getName().startsWith("Prairie Times"));
		// Opened offline, the article stays open and its WebView holds exactly that file URL.
		Newsarticoli offline = Robolectric.buildActivity(Newsarticoli.class, open).setup().get();
		assertFalse(offline.isFinishing());
		assertEquals(open.getStringExtra("URL"), NewsarticoliTest.web(offline).getUrl());

		// An online article opened without a network finishes at once with the connection toast.
		assertTrue(TestApp.openArticle(list, 0).isFinishing());
		assertEquals("Please ensure you have a connection to INTERNET then try to relaunch Newspaper mobile",
				ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads the title TextView of each reading-list row in display order.
	 */
	private static List<String> titles(MyReadingListActivity readingList) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < readingList.getListAdapter().getCount(); i++) {
			titles.add(((TextView) TestApp.row(readingList, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}
}
