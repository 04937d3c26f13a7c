/*
 * Tests of the tools library. NoDefaultSpinnerArrayAdapter is given a first item that can be
 * selected but takes no height. AsyncDBQuery sends a response body to its OnPostExecute listener
 * and sends failures, as message text, to its OnCancelled listener.
 */
package uk.co.jalrolix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import it.jalvolia.newspaper.MainLooper;

import java.util.ArrayList;
import java.util.List;

import newsfeed.NewsfeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tools library: the spinner adapter without a default and the download task. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void spinnerFirstItemIsSelectableButHasNoHeightOthersShowTheirText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(activity);
		NoDefaultSpinnerArrayAdapter adapter = new NoDefaultSpinnerArrayAdapter(activity,
				android.R.layout.simple_spinner_item, new String[] { "Choose", "Mobile", "Desktop" });
		spinner.setAdapter(adapter);
		// Position 0, the prompt item, can be selected like any other.
		spinner.setSelection(0);

		assertEquals(0, spinner.getSelectedItemPosition());
		// Its view is 0 high, so the prompt takes no space while the other items show their text.
		assertEquals(0, adapter.getView(0, null, spinner).getLayoutParams().height);
		TextView second = (TextView) adapter.getView(1, null, spinner);
		assertEquals("Mobile", second.getText().toString());
		assertTrue(second.getLayoutParams().height != 0);
	}

	/** Runs the query and returns what reached its listeners: "post:" or "cancelled:" and the text. */
	private static String query(String url) {
		List<String> results = new ArrayList<String>();
		AsyncDBQuery query = new AsyncDBQuery();
		// Each listener records its result with a prefix. Only the first result recorded is
		// returned, so the two paths can be told apart.
		query.setOnPostExecuteListener(result -> results.add("post:" + result));
		query.setOnCancelledListener(result -> results.add("cancelled:" + result));
		query.execute(url);
		// execute runs in the background, so the looper is idled until one of the listeners has
		// fired.
		assertTrue(MainLooper.idleUntil(() -> !results.isEmpty()));
		return results.get(0);
	}

	@Test
	public void queryGivesTheBodyToOnPostExecuteAndErrorsToOnCancelled() throws Exception {
		NewsfeedServer.ensureStarted();

		// The body arrives whole, including its trailing newline.
		assertEquals("post:5\n", query("http://data.newsfeed.example/news_test/news_dbversion.php?country=US"));
		// An unreachable host reaches onCancelled with the network error text, not onPostExecute.
		assertEquals("cancelled:Error: network data could be read! Possibly veeery slow network?.",
				query("http://unreachable.example/"));
		// A url without a scheme gives the malformed-URL message.
		assertEquals("cancelled:Error Malformed URL", query("newsfeed.example/no-scheme"));
	}
}
