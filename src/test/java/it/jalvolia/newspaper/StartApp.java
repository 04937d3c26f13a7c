/*
 * Runs the app once from its launcher so it can be looked at rather than checked. It starts the
 * newsfeed server, builds start, follows the intent start recorded to build newslist, and waits
 * for rows. It then prints each row's text1 and saves the rendered screen as a PNG.
 */
package it.jalvolia.newspaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import newsfeed.NewsfeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host would: the launcher activity `start`, then the list it opens. Prints
 * what the list shows and writes target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		NewsfeedServer.ensureStarted();
		start launcher = Robolectric.buildActivity(start.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		newslist list = Robolectric.buildActivity(newslist.class, next).setup().visible().get();
		// The result of the wait is ignored, so a list that never fills is still printed, as 0
		// newspapers, and still drawn.
		MainLooper.idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);

		ListAdapter adapter = list.getListAdapter();
		// The adapter can still be null if the wait timed out, and then nothing is listed.
		int rows = adapter == null ? 0 : adapter.getCount();
		System.out.println(next.getComponent().getShortClassName() + " shows " + rows + " newspapers:");
		for (int i = 0; i < rows; i++) {
			// getView with no recycled view inflates a fresh row for each position, so every row
			// is printed and not only the ones on screen.
			View row = adapter.getView(i, null, list.getListView());
			System.out.println("  " + ((TextView) row.findViewById(R.id.text1)).getText());
		}

		View screen = list.getWindow().getDecorView();
		// NATIVE graphics mode makes draw produce real pixels. The size comes from the decor view,
		// which has one because the list was made visible.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist there or
		// the FileOutputStream throws.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
