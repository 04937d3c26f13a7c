/*
 * Tests the article screen Newsarticoli, opened by tapping a row of the downloaded US list.
 * Checked are the loaded URL, user agent, font size and full-screen flag in mobile and desktop
 * mode. Also checked are the options menu, the tools dialog opened from the bug button with share,
 * settings, rate and report, and ad banners. WebView state is read through Robolectric's
 * ShadowWebView.
 */
package it.jalvolia.newspaper;

import static it.jalvolia.newspaper.TestApp.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** A newspaper opened from the list: the WebView, the article menu and the tools dialog. */
@RunWith(RobolectricTestRunner.class)
public class NewsarticoliTest {

	/**
	 * The expected user agents for mobile and desktop mode, compared with the WebView's settings.
	 */
	private static final String MOBILE_AGENT =
			"Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3";
	private static final String DESKTOP_AGENT =
			"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.2 (KHTML, like Gecko) Chrome/6.0";

	static WebView web(Activity article) {
		return (WebView) article.findViewById(R.id.webview);
	}

	private static ShadowWebView shadowWeb(Activity article) {
		return shadowOf(web(article));
	}

	/**
	 * Each call clicks the bug button again and returns the dialog it opens, so every tools action
	 * below starts from a fresh dialog.
	 */
	static Dialog tools(Newsarticoli article) {
		article.findViewById(R.id.bug).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tappingARowOpensItsMobileSiteWithTheMobileAgentAndTheStoredFontSize() {
		// The font preference is a string. "18" must reach the WebView as the integer default font
		// size 18.
		prefs().edit().putString("font", "18").commit();
		Newsarticoli article = TestApp.openArticle(TestApp.openDownloadedList("US"), 0);

		assertEquals("Daily Harbor", article.getIntent().getStringExtra("name"));
		assertEquals("http://m.dailyharbor.example/", shadowWeb(article).getLastLoadedUrl());
		assertEquals(MOBILE_AGENT, web(article).getSettings().getUserAgentString());
		assertEquals(18, web(article).getSettings().getDefaultFontSize());
		assertFalse(article.isFinishing());
	}

	@Test
	public void desktopModeOpensTheDesktopUrlWhereThereIsOneWithTheDesktopAgentFullScreen() {
		newslist list = TestApp.openDownloadedList("US");
		// Desktop mode is switched on in the list before the article is opened, because News reads
		// the url preference when the row is tapped.
		list.findViewById(R.id.mode).performClick();
		prefs().edit().putBoolean("fullscreen", true).commit();

		Newsarticoli article = TestApp.openArticle(list, 0);
		assertEquals("http://www.dailyharbor.example/", shadowWeb(article).getLastLoadedUrl());
		assertEquals(DESKTOP_AGENT, web(article).getSettings().getUserAgentString());
		assertTrue((article.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// Row 2, The Capitol Ledger, has no desktop URL, so it loads its stored URL as it is.
		Newsarticoli withoutDesktopUrl = TestApp.openArticle(list, 2);
		assertEquals("http://www.capitolledger.example/", shadowWeb(withoutDesktopUrl).getLastLoadedUrl());
	}

	@Test
	public void articleMenuRefreshesTheCurrentPageOpensFontSizeAndGoesHome() {
		Newsarticoli article = TestApp.openArticle(TestApp.openDownloadedList("US"), 0);
		// Simulates a link to sport.html, so the refresh below must reload the current page and
		// not the one first opened.
		shadowWeb(article).getWebViewClient().shouldOverrideUrlLoading(web(article), "http://m.dailyharbor.example/sport.html");

		// clickMenuItem returns true only if the menu item exists and was handled.
		assertTrue(shadowOf(article).clickMenuItem(R.id.copytext1));
		shadowOf(article).clickMenuItem(R.id.refresh1);
		assertTrue(shadowWeb(article).wasClearCacheCalled());
		assertEquals("http://m.dailyharbor.example/sport.html", shadowWeb(article).getLastLoadedUrl());

		shadowOf(article).clickMenuItem(R.id.fontsize1);
		assertEquals(preferences_font.class.getName(),
				shadowOf(article).getNextStartedActivity().getComponent().getClassName());

		shadowOf(article).clickMenuItem(R.id.home1);
		// Home ends the article with RESULT_OK, which News forwards to the list.
		assertEquals(Activity.RESULT_OK, shadowOf(article).getResultCode());
		assertTrue(article.isFinishing());
	}

	@Test
	public void toolsDialogSharesTitleAndUrlOpensSettingsAndRates() {
		Newsarticoli article = TestApp.openArticle(TestApp.openDownloadedList("US"), 0);
		// The page title reported by the WebChromeClient is shown in textitle and becomes the
		// share subject, while the share text is the article's URL.
		shadowWeb(article).getWebChromeClient().onReceivedTitle(web(article), "Harbor bridge reopens");
		assertEquals("Harbor bridge reopens", ((TextView) article.findViewById(R.id.textitle)).getText().toString());

		tools(article).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Harbor bridge reopens", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://m.dailyharbor.example/", share.getStringExtra(Intent.EXTRA_TEXT));

		tools(article).findViewById(R.id.settings).performClick();
		assertEquals(preferences_news.class.getName(),
				shadowOf(article).getNextStartedActivity().getComponent().getClassName());

		tools(article).findViewById(R.id.rate).performClick();
		Intent market = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=it.jalvolia.newspaper", market.getDataString());
	}

	@Test
	public void reportFromTheArticleReachesTheBugreportServer() {
		// Row 1 is Prairie Times. A report from the article goes to a different host,
		// ssl.bugreport.example, than a report from the list menu.
		Newsarticoli article = TestApp.openArticle(TestApp.openDownloadedList("US"), 1);

		tools(article).findViewById(R.id.report).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		assertEquals("Prairie Times", ((TextView) report.findViewById(R.id.newsbug1)).getText().toString());
		((EditText) report.findViewById(R.id.comment)).setText("Page not found");
		report.findViewById(R.id.send).performClick();

		assertTrue(MainLooper.idleUntil(() -> "Thank you for reporting the bug...".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(NewsListScreenTest.reported(
				"ssl.bugreport.example news_bug.php {url=http://m.prairietimes.example/, comment=Page_not_found}"));
	}

	@Test
	public void showAdsPutsABannerInTheListAndTheArticleAndNoneWithoutIt() {
		// Without the ShowAds preference the list and article ad containers stay empty. With it,
		// each gets an AdView as its first child.
		newslist plain = TestApp.openDownloadedList("US");
		assertEquals(0, ((ViewGroup) plain.findViewById(R.id.ad_layout)).getChildCount());
		assertEquals(0, ((ViewGroup) TestApp.openArticle(plain, 0).findViewById(R.id.ad_layoutweb3)).getChildCount());

		prefs().edit().putBoolean("ShowAds", true).commit();
		newslist list = TestApp.openDownloadedList("US");
		assertTrue(((ViewGroup) list.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);
		Newsarticoli article = TestApp.openArticle(list, 0);
		assertTrue(((ViewGroup) article.findViewById(R.id.ad_layoutweb3)).getChildAt(0) instanceof AdView);
		// A refresh sets the page up again and keeps the one banner.
		shadowOf(article).clickMenuItem(R.id.refresh1);
		// After a refresh the container still holds exactly one child, so the banner is not added
		// a second time.
		assertEquals(1, ((ViewGroup) article.findViewById(R.id.ad_layoutweb3)).getChildCount());
	}
}
