/*
 * Helpers the tests call as the app's user: open the list for a country, follow a tapped row to
 * its article, and read or lay out a list's rows. The class holds no state of its own; everything
 * goes through the Robolectric application and its default SharedPreferences, which Robolectric
 * sets up fresh for each test.
 */
package it.jalvolia.newspaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import newsfeed.NewsfeedServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests do as the app's user: open the list for a country and read what a list shows. */
final class TestApp {

	private TestApp() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The newspaper list opened as start opens it, for the given country, with the server up. */
	static newslist openList(String country) {
		try {
			// ensureStarted throws a checked exception, and it is wrapped so that callers need not
			// declare it.
			NewsfeedServer.ensureStarted();
		} catch (Exception e) {
			throw new IllegalStateException("newsfeed stand-in did not start", e);
		}
		// The country is committed before the list is built, so newslist finds it already stored
		// when it is created.
		prefs().edit().putString("country", country).commit();
		return Robolectric.buildActivity(newslist.class).setup().visible().get();
	}

	/** The newspaper list once the country's newspapers are downloaded and shown. */
	static newslist openDownloadedList(String country) {
		newslist list = openList(country);
		// A timed-out wait is turned into a failure that names the country, instead of handing an
		// empty list to the test.
		if (!MainLooper.idleUntil(() -> names(list).size() > 0)) {
			throw new AssertionError("no newspapers listed for " + country);
		}
		return list;
	}

	/** Taps the row as the user does and follows News to the Newsarticoli it opens. */
	static Newsarticoli openArticle(newslist list, int position) {
		ListView listView = list.getListView();
		// performItemClick needs the row's laid-out view, and it passes the adapter's own id for
		// that position, as a real tap does.
		listView.performItemClick(row(list, position), position, listView.getAdapter().getItemId(position));
		Intent news = shadowOf(list).getNextStartedActivityForResult().intent;
		// Only create runs: News is expected to hand on to Newsarticoli and finish from onCreate.
		News forward = Robolectric.buildActivity(News.class, news).create().get();
		Intent article = shadowOf(forward).getNextStartedActivity();
		// News must finish and forward with FLAG_ACTIVITY_FORWARD_RESULT, so Newsarticoli's result
		// goes straight back to the list.
		if (!forward.isFinishing() || (article.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == 0) {
			throw new AssertionError("News did not hand on to Newsarticoli");
		}
		return Robolectric.buildActivity(Newsarticoli.class, article).setup().get();
	}

	/** The cursor's row count; the cursor is closed. */
	static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The text1 of each row the list shows. */
	static List<String> names(ListActivity activity) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		// A list with no adapter yet gives an empty list rather than throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A fresh view is inflated for every position, so rows off screen are read too.
			View row = adapter.getView(i, null, activity.getListView());
			names.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
		}
		return names;
	}

	/** The row on screen at the position, laid out as the user sees it. */
	static View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// The list is measured and laid out at 480 by 1600 so its children exist. getChildAt
		// counts from the first visible row, and a position that is not laid out gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
