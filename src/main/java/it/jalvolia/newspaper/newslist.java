/*
 * Main list screen of the newspaper app. It shows the newspapers stored for the chosen country,
 * either all of them (optionally filtered by a search box) or only those starred as preferences.
 * From the list the user can toggle stars, open an entry, remove added entries or report a wrong
 * address. When the country has no stored rows, a chain of AsyncTasks downloads a '#'-separated
 * batch of statements, runs them through NewsDbAdapter, backs up the table and removes duplicates
 * before refilling the list; a second chain does the same for updates when the server reports a
 * newer database version than the one saved. Shared preferences carry the state between these
 * steps: list mode, desktop mode, launch counters, saved versions, and an 'actrunning' flag that
 * onResume and onStop write to decide whether progress and update dialogs appear.
 */
package it.jalvolia.newspaper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registered as a preference listener in onCreate, so writes to 'pref' or 'country' refill the
 * list through onSharedPreferenceChanged, whether they come from this screen's buttons or from
 * elsewhere.
 */
public class newslist extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult also handles the literal codes 4
	 * (the first-run screen started for IT) and 5.
	 */
	private static final int ACTIVITY_NEWSPAPER = 1;
	private static final int ACTIVITY_ADD = 2;

	final Activity home = this;
	/**
	 * Kept as a field so reportbugasynk can dismiss it when the server answers.
	 */
	Dialog reportdialog;
	/**
	 * Name and address of the long-pressed entry, filled in by the 'Report incorrect url' menu
	 * item and read later by reportbug's send button.
	 */
	String nameforreport = null;
	String urlforreport = null;
	String TAG = "newsapp";
	String newstringall = null;
	private AdView adView;
	private ToggleButton Desktopbutt;
	/**
	 * Version returned by the download-time check, also saved under DBversionFor<country>.
	 */
	int dbversionformycountry;
	/**
	 * Latest version reported by CheckDbVersionForUpdate. UpdateNewspaperForMyCountry saves it as
	 * the country's version after a successful update, so that check must have set it before the
	 * update dialog's button starts the chain.
	 */
	int serverdbversion;

	Context mContext = this;
	SharedPreferences preferences;
	/**
	 * waitdialog belongs to the first-download chain and waitdialog2 to the update chain. Either
	 * may be null when onPreExecute found 'actrunning' false, which is why every dismiss is
	 * wrapped in try.
	 */
	ProgressDialog waitdialog;
	ProgressDialog waitdialog2;
	private ToggleButton prefsbutt;

	/**
	 * Statement counts returned by execSQL for the first download and for an update; only compared
	 * with zero.
	 */
	int count;
	int countupdate;
	/**
	 * Adapters for the all-country list and the preferences list. Each is rebuilt on every refill,
	 * after the old one's cursor is released.
	 */
	SimpleCursorAdapter newsall;
	SimpleCursorAdapter newsallnoMyAlphabetized;
	SimpleCursorAdapter newsprefs;
	/**
	 * Screen size in pixels, set by screenmode and read by showadmob.
	 */
	int dispheight;
	int dispwidth;
	/**
	 * First visible row of the all-news list, saved when switching to preferences mode.
	 * FetchNewsForCountry restores it, so switching back keeps the scroll position; 0 means
	 * nothing was saved.
	 */
	Integer firstPositionoflistview = 0;
	String custompref;
	private NewsDbAdapter mDbHelper;
	/**
	 * Cursor for context-menu lookups, replaced on every long press and menu choice.
	 */
	Cursor newsCursor;
	public static final String COUNTRYPREF = "countrypref";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must run before showadmob, which compares the screen dimensions it fills in.
		screenmode();

		// Defaults are applied only to keys that are still unset. The listener is registered next,
		// so from here on any write to 'pref' or 'country' refills the list.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_global,
				false);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.registerOnSharedPreferenceChangeListener(this);

		String countrynow = updateCountry();
		// The database must be open before DetectAndDownloadNewsForCountry and the list tasks
		// query it.
		mDbHelper = new NewsDbAdapter(this);
		mDbHelper.open();

		getDataFromBestPriceCP();

		showadmob();

		DetectAndDownloadNewsForCountry();

		// for update newspaper
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Set when a version check failed. While it is true, every launch retries the check so
		// DBversionFor<country> gets a value.
		boolean DBversionerror = preferences
				.getBoolean("DBversionError", false);
		if (DBversionerror) {
			new CheckDbVersionForDownload()
					.execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="
							+ countrynow);
		}
		// for update newspaper

		String showpref = updatelist();
		// updatelist just above and updatedesktop here both store a default on first run. The
		// 'pref' write fires onSharedPreferenceChanged, which starts a refill before the filldata
		// call below.
		String desktopmode = updatedesktop();

		final EditText searchtext = (EditText) findViewById(R.id.search_text);
		final Button clear = (Button) findViewById(R.id.cancel);

		// A non-empty query always shows the filtered all-country list, even in preferences mode;
		// emptying the box returns to whichever mode 'pref' selects. Each keystroke starts a new
		// query task.
		searchtext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					filldatafromsearch(s.toString());
				} else {
					filldata();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Setting empty text fires onTextChanged with length 0, which restores the unfiltered
		// list.
		clear.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						searchtext.setText("");
					}
				});

		final Button settings = (Button) findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startsettingsdialog();
			}

		});

		Desktopbutt = (ToggleButton) findViewById(R.id.mode);
		// Checked means desktop mode: it stores 'notmobile', a desktop browser user agent and
		// 'gfilter' false. Unchecked stores 'mobile', 'normal' and 'gfilter' true. Of these keys,
		// this class reads only 'url', and only at startup.
		Desktopbutt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (Desktopbutt.isChecked()) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(home);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("url", "notmobile");
					editor.putString(
							"user_agent",
							"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.2 (KHTML, like Gecko) Chrome/6.0");
					editor.putBoolean("gfilter", false);
					editor.commit();

					// The explanatory dialog appears only while 'Desktopdialog' is true; its
					// checkbox can set the key to false.
					boolean Desktopdialog = prefs.getBoolean("Desktopdialog",
							false);
					if (Desktopdialog) {
						showDesktopdialog();
					}

				} else {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(home);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("url", "mobile");
					editor.putString("user_agent", "normal");
					editor.putBoolean("gfilter", true);
					editor.commit();
				}
			}
		});

		// Restores the toggle from the stored mode; setChecked does not fire the click listener,
		// so nothing is written back.
		if (desktopmode.equals("notmobile")) {
			Desktopbutt.setChecked(true);
		} else {
			Desktopbutt.setChecked(false);
		}

		prefsbutt = (ToggleButton) findViewById(R.id.prefs);
		// The button only writes 'pref'. The list itself switches in onSharedPreferenceChanged,
		// which reacts to that write.
		prefsbutt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (prefsbutt.isChecked()) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("pref", "prefyes");
					editor.commit();

				} else {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("pref", "prefno");
					editor.commit();
				}
			}
		});

		if (showpref.equals("prefyes")) {
			prefsbutt.setChecked(true);
		} else {
			prefsbutt.setChecked(false);
		}

		// Initial fill in the mode selected by 'pref'.
		filldata();

		// dialog
		UpgradeCounterForCtrlUpdatenews();
		// The launch counters run after the list fill has started; either may open a dialog over
		// the list.
		updateCounterfordialogbuy();

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

	}

	// download news for Country not present in db
	private void DetectAndDownloadNewsForCountry() {

		// Counts only the country's non-preference rows through ctrldbrows; zero means no
		// catalogue has been downloaded yet. For IT, the preNewsList screen is started instead of
		// the download, and onActivityResult counts IT rows again when it returns with code 4. In
		// both cases the version check runs so the saved version matches the data.
		String countrynow = updateCountry();
		int rowsexist = ctrldbrows(countrynow);

		if ((rowsexist == 0) && (!countrynow.equals("IT"))) {
			// The list will be rebuilt from new data, so the saved scroll position is dropped.
			firstPositionoflistview = 0;
			// The country is sent in the form produced by country2code.
			String code = country2code(countrynow);
			new downloadnewsforCountry()
					.execute("https://ssl.newsfeed.example/news_test/news.php?country="
							+ code);

			new CheckDbVersionForDownload()
					.execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="
							+ countrynow);

		} else if ((rowsexist == 0) && (countrynow.equals("IT"))) {
			new CheckDbVersionForDownload()
					.execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="
							+ countrynow);
			Intent i = new Intent(mContext, preNewsList.class);
			startActivityForResult(i, 4);
		}

	}

	/**
	 * Counts launches in the long 'app_usage'. The new count is first copied to the campaign
	 * provider, then the rate dialog opens on the 3rd launch and the upgrade dialog on the 9th,
	 * and only then is the count committed. Example: stored 2 becomes 3, 3 is written to the
	 * provider, ratedialog shows, and 3 is saved.
	 */
	private void updateCounterfordialogbuy() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		Long app_usage = prefs.getLong("app_usage", 0);
		app_usage++;

		writeAppdataOnDb(app_usage.intValue());

		if (app_usage == 3) {
			ratedialog();

		} else if (app_usage == 9) {
			upgradedialog();

		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("app_usage", app_usage);
		prefsEditor.commit();

	}

	/**
	 * Offers a rating or the paid app; cancel and skip both only close the dialog.
	 */
	private void upgradedialog() {

		final Dialog updialog = new Dialog(mContext, R.style.FullHeightDialog);
		updialog.setOwnerActivity(this);
		updialog.setContentView(R.layout.getproratedialog);
		updialog.setCancelable(true);

		Button cancel = (Button) updialog.findViewById(R.id.closebutt);
		Button skip = (Button) updialog.findViewById(R.id.skip);
		Button rate = (Button) updialog.findViewById(R.id.rate);
		Button purchase = (Button) updialog.findViewById(R.id.purchase);

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updialog.dismiss();
			}
		});

		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updialog.dismiss();
			}
		});

		rate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=it.jalvolia.newspaper"));
				startActivity(intent);
				updialog.dismiss();

			}
		});

		purchase.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=it.jalvolia.newspaperpro"));
				startActivity(intent);
				updialog.dismiss();
			}
		});

		updialog.show();
	}

	/**
	 * A separate launch counter, 'app_usage2', is compared with a threshold, 'app_usage_div'
	 * (default 1), so that an update check runs about once every ten launches.
	 */
	private void UpgradeCounterForCtrlUpdatenews() {

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int app_usage = preferences.getInt("app_usage2", 0);
		int app_usage_div = preferences.getInt("app_usage_div", 1);
		app_usage++;

		int app_usage_10 = app_usage / 10;

		// Example: on launch 10, 10/10 = 1 >= 1, so the check runs and the threshold becomes 2.
		// Launches 11 to 19 give 1 < 2, and launch 20 runs it again.
		if (app_usage_10 >= app_usage_div) {
			String mycountry = updateCountry();
			new CheckDbVersionForUpdate()
					.execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="
							+ mycountry);
			// The threshold is raised in the same launch, so the check waits for the next multiple
			// of ten.
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putInt("app_usage_div", app_usage_div + 1);
			prefsEditor.commit();
		}

		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putInt("app_usage2", app_usage);
		prefsEditor.commit();
	}

	// return myCountry
	private String updateCountry() {
		// Empty string when no country has been chosen; callers compare the value with codes and
		// send it to the server as is.
		String getcountry = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("country", "");
		return getcountry;
	}

	/**
	 * Returns 'prefyes' or 'prefno'. On first use it stores 'prefno', and that write reaches
	 * onSharedPreferenceChanged like any other change of 'pref'.
	 */
	private String updatelist() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String showpref = preferences.getString("pref", "");
		if (showpref == "") {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref", "prefno");
			Log.i(TAG, "prefs first");
			editor.commit();
			showpref = "prefno";
		}
		return showpref;
	}

	/**
	 * Returns 'mobile' or 'notmobile'; on first use it stores 'mobile'.
	 */
	private String updatedesktop() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String desktopmode = preferences.getString("url", "");
		if (desktopmode == "") {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("url", "mobile");
			Log.i(TAG, "desktop first");
			editor.commit();
			desktopmode = "mobile";
		}
		return desktopmode;
	}

	/**
	 * Any other value of 'pref' leaves the list unchanged.
	 */
	private void filldata() {
		String showpref = updatelist();
		if (showpref.equals("prefno")) {
			fillDataall("");

		} else if (showpref.equals("prefyes")) {
			filldataprefs();
		}
	}

	/**
	 * A search always goes through the all-country query, using the text as the filter.
	 */
	private void filldatafromsearch(String text) {
		fillDataall(text);
	}

	private void filldataprefs() {
		new FetchPrefsNews().execute();

	}

	/**
	 * Adds a banner only when 'ShowAds' is true and the larger screen side exceeds 401 pixels;
	 * otherwise the ad layout stays empty. Relies on screenmode having filled dispheight and
	 * dispwidth.
	 */
	public void showadmob() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean showads = preferences.getBoolean("ShowAds", false);

		if (showads) {

			int maxsizedisplay;

			// Example: a 480x800 screen gives 800 > 401, so the banner is added; a 320x400 screen
			// gives 400, so none is added.
			if (dispheight > dispwidth) {
				maxsizedisplay = dispheight;
			} else {
				maxsizedisplay = dispwidth;
			}

			if (maxsizedisplay > 401) {

				adView = new AdView(this);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
				adView.setAdSize(AdSize.BANNER);

				// Add the AdView to the view hierarchy.
				LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
				layout.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);

			}

		}
	}

	/**
	 * Explains desktop mode. Ticking the checkbox stores 'Desktopdialog' false, so the toggle
	 * stops showing the dialog; unticking does not set the key back.
	 */
	private void showDesktopdialog() {

		final Dialog desktop = new Dialog(mContext, R.style.FullHeightDialog);
		desktop.setOwnerActivity(this);
		desktop.setContentView(R.layout.desktopmodedialog);
		desktop.setCancelable(true);

		String tit = getString(R.string.desktop_mode1);
		String und = getString(R.string.desktop_mode2);
		String donotshow = getString(R.string.do_not_show);

		TextView title = (TextView) desktop.findViewById(R.id.title_desktop);
		TextView undertitle = (TextView) desktop.findViewById(R.id.under_desktop);

		title.setText(tit);
		undertitle.setText(und);
		Button ok = (Button) desktop.findViewById(R.id.ok);

		CheckBox checkbox = (CheckBox) desktop.findViewById(R.id.checkbox);
		checkbox.setText(donotshow);
		checkbox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				boolean checked = ((CheckBox) v).isChecked();
				if (checked) {
					// Uses the preferences field assigned in onCreate.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("Desktopdialog", false);
					editor.commit();
				}
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				desktop.dismiss();

			}
		});

		desktop.show();
	}

	/**
	 * Confirmation before removing a newspaper from preferences. The row's toggle stays checked
	 * unless OK is pressed.
	 */
	private void startareyousure(int id, String news) {
		final Dialog suredialog = new Dialog(mContext, R.style.FullHeightDialog);
		// Value written on OK: 0 clears the star for row ID.
		final int mynews = 0;
		final int ID = id;

		suredialog.setOwnerActivity(this);

		WindowManager.LayoutParams WMLP = suredialog.getWindow().getAttributes();

		String ms1 = getString(R.string.remove_prefs1);
		String ms2 = getString(R.string.remove_prefs2);

		// Moves the window -20 and -30 pixels from its default position.
		WMLP.x = -20;
		WMLP.y = -30;
		suredialog.getWindow().setAttributes(WMLP);
		suredialog.setContentView(R.layout.areyousuredialog);
		suredialog.setCancelable(true);

		TextView msg = (TextView) suredialog.findViewById(R.id.title_sure);

		msg.setText(ms1 + " " + news + " " + ms2);
		Button cancel = (Button) suredialog.findViewById(R.id.cancel);
		Button ok = (Button) suredialog.findViewById(R.id.ok);

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				suredialog.dismiss();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Requerying the preferences cursor drops the row from the list at once, without
				// building a new adapter.
				mDbHelper.addprefs(ID, mynews);
				newsprefs.getCursor().requery();

				suredialog.dismiss();
			}
		});
		suredialog.show();
	}

	/**
	 * Runs the query off the UI thread; the text is empty for the unfiltered list.
	 */
	private void fillDataall(String text) {

		String mycountry = updateCountry();

		new FetchNewsForCountry().execute(mycountry, text);

	}

	/**
	 * Loads the country's newspapers, optionally filtered, in the background and installs a new
	 * adapter on the UI thread. The result passed on is the non-preference row count from
	 * ctrldbrows, not the size of the displayed cursor.
	 */
	private class FetchNewsForCountry extends
			AsyncTask<String, Void, Integer> {
		Cursor newsCursor;

		@Override
		protected Integer doInBackground(String... params) {

			String country = params[0];
			String search = params[1];

			if (search.length() == 0) {
				search = "";
			}
			// An IllegalStateException here is taken to mean the database was closed, so it is
			// reopened and the query repeated once. A second failure propagates out of the task.
			try {
				newsCursor = mDbHelper.fetchCountryNews(country, search);

			} catch (IllegalStateException e) {

				mDbHelper.open();
				newsCursor = mDbHelper.fetchCountryNews(country, search);

			}

			// The activity manages the cursor only while the task runs. onPostExecute gives it to
			// the adapter and stops managing it, so the adapter owns it and closes it when
			// replaced.
			startManagingCursor(newsCursor);

			int rowsexist = ctrldbrows(country);

			return rowsexist;
		}

		@Override
		protected void onPostExecute(Integer rowsexist) {

			if (rowsexist >= 0 && rowsexist != null) {
				// 'name' is bound to text1 by the adapter's default text binding; 'mynews' goes to
				// the star toggle through the binder below.
				String[] from = new String[] { "name", "mynews" };
				int to[] = new int[] { R.id.text1, R.id.togglepref };

				// The adapter this one replaces closes its cursor.
				if (newsall != null) {
					newsall.changeCursor(null);
				}
				newsall = new SimpleCursorAdapter(mContext, R.layout.newsrow,
						newsCursor, from, to);

				newsall.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					// Called for every bound column of every visible row. Returning true only for
					// 'mynews' leaves the name to the default binding. The listener is set again
					// on each bind because rows are recycled and must act on the current row's id.
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {

						boolean bReturnValue = false;

						final int mynewsindex = cursor
								.getColumnIndexOrThrow("mynews");

						final int id = cursor.getInt(cursor
								.getColumnIndexOrThrow("_id"));
						final String name = cursor
								.getString(cursor
										.getColumnIndexOrThrow("name"));

						if (columnIndex == mynewsindex) {
							bReturnValue = true;
							final ToggleButton togglepref = (ToggleButton) view;
							final int mynewsvalue = cursor.getInt(mynewsindex);

							// Checking stars the row (mynews 1) and shows a toast; unchecking
							// clears the star at once, unlike the preferences list, which asks
							// first. The requery redraws the rows with the new value.
							togglepref.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {

									if (togglepref.isChecked()) {
										final int mynews = 1;
										mDbHelper.addprefs(id, mynews);
										newsall.getCursor().requery();
										Toast.makeText(
												getBaseContext(),
												name + " added to prefs",
												3).show();

									} else {
										final int mynews = 0;
										mDbHelper.addprefs(id, mynews);
										newsall.getCursor().requery();

									}

								}
							});

							// Values other than 0 and 1 leave a recycled toggle in its previous
							// state.
							if (mynewsvalue == 0) {
								togglepref.setChecked(false);
							}
							if (mynewsvalue == 1) {
								togglepref.setChecked(true);
							}

						}
						return bReturnValue;
					}
				});
				newsall.notifyDataSetChanged();
				setListAdapter(newsall);

				// Restores the position saved when the user switched to preferences mode.
				if (firstPositionoflistview > 0) {
					setSelection(firstPositionoflistview);
				}

				stopManagingCursor(newsCursor);
			} else {
				Toast.makeText(getBaseContext(),
						"Sorry, there was a problem! try again later! ",
						6).show();
			}
		}
	}

	/**
	 * Same pattern for the preferences-only list. Here the count returned is the size of the
	 * displayed cursor, so having no stars produces a hint toast.
	 */
	private class FetchPrefsNews extends AsyncTask<Void, Void, Integer> {
		Cursor newsCursor;

		@Override
		protected Integer doInBackground(Void... params) {

			newsCursor = mDbHelper.fetchPrefsNews();
			startManagingCursor(newsCursor);

			int prefscount = newsCursor.getCount();

			return prefscount;
		}

		@Override
		protected void onPostExecute(Integer prefscount) {

			if (prefscount >= 0 && prefscount != null) {
				String[] from = new String[] { "name", "mynews" };
				int to[] = new int[] { R.id.text1, R.id.togglepref };

				if (newsprefs != null) {
					newsprefs.changeCursor(null);
				}
				newsprefs = new SimpleCursorAdapter(mContext, R.layout.newsrow,
						newsCursor, from, to);

				newsprefs.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {

						boolean bReturnValue = false;

						final int mynewsindex = cursor
								.getColumnIndexOrThrow("mynews");

						final int id = cursor.getInt(cursor
								.getColumnIndexOrThrow("_id"));
						final String name = cursor
								.getString(cursor
										.getColumnIndexOrThrow("name"));

						if (columnIndex == mynewsindex) {
							bReturnValue = true;
							final ToggleButton togglepref = (ToggleButton) view;
							final int mynewsvalue = cursor.getInt(mynewsindex);

							togglepref.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {

									// Unchecking is undone straight away and passed to the
									// confirmation dialog, which clears the star only if the user
									// agrees. A click that leaves the toggle checked does nothing.
									if (!togglepref.isChecked()) {
										togglepref.setChecked(true);
										startareyousure(id, name);
									}
								}
							});

							if (mynewsvalue == 0) {
								togglepref.setChecked(false);
							}
							if (mynewsvalue == 1) {
								togglepref.setChecked(true);
							}

						}
						return bReturnValue;
					}
				});
				newsprefs.notifyDataSetChanged();
				setListAdapter(newsprefs);

				if (prefscount == 0) {
					Toast.makeText(getBaseContext(),
							"Press on stars to add prefs", 6)
							.show();
				}

				stopManagingCursor(newsCursor);
			} else {
				Toast.makeText(getBaseContext(),
						"Sorry, there was a problem! try again later! ",
						6).show();
			}
		}
	}

	
	/**
	 * Counts the country's rows from fetchCountryNewsNotPref and closes the cursor before
	 * returning. Used both to detect a missing catalogue and as the all-list task's result.
	 */
	private int ctrldbrows(String country) {
		Cursor newsCursor = mDbHelper.fetchCountryNewsNotPref(country);
		startManagingCursor(newsCursor);
		int sum = newsCursor.getCount();
		Log.i(TAG, "conteggio rows for " + country + " : " + sum);
		stopManagingCursor(newsCursor);
		newsCursor.close();

		return sum;
	}

	private int ctrldbrowsall() {
		Cursor newsCursor = mDbHelper.fetchAllNews();
		startManagingCursor(newsCursor);
		int count = newsCursor.getCount();
		stopManagingCursor(newsCursor);
		return count;
	}

	/**
	 * First step of the initial download chain: fetch, storenewsall (run the statements),
	 * dobackuptableforRemoveDupl, RemoveDupl, then refill. The progress dialog is shown only when
	 * 'actrunning' is true. When the task starts from onCreate, before onResume, that flag holds
	 * whatever the last onStop or onResume wrote.
	 */
	public class downloadnewsforCountry extends
			AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean running = preferences.getBoolean("actrunning", false);
			Log.i(TAG, String.valueOf(running));
			if (running) {
				try {
					waitdialog = ProgressDialog.show(newslist.this, "",
							"Loading Newspapers", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected String doInBackground(String... url) {
			Log.i(TAG, "downloadnewsforCountry - inizio");
			String stringNewsinsert = null;

			try {
				// An IOException leaves the result null; a failed stream open yields an empty
				// string instead. onPostExecute rejects both.
				stringNewsinsert = streamtostring(url[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return stringNewsinsert;
		}

		@Override
		protected void onPostExecute(String stringNewsinsert) {

			String newsStringforDb = null;

			// A valid body ends with a marker: its last four characters must contain '444', and
			// its last five characters are cut off before storing. Example: 'H#S1#S2#444\n' (12
			// characters) ends in '444\n', so 'H#S1#S2' goes on to storenewsall.
			if (stringNewsinsert != null && stringNewsinsert.length() > 4) {

				String endstring = stringNewsinsert.substring(stringNewsinsert
						.length() - 4);

				if (endstring.contains("444")) {

					try {
						newsStringforDb = stringNewsinsert.substring(0,
								stringNewsinsert.length() - 5);

					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						new storenewsall().execute(newsStringforDb);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// No marker in the tail means the body is treated as truncated, and the chain
					// ends here.
					Log.i(TAG, "downloadnewsforCountry - stringa corrotta");
					Toast.makeText(getBaseContext(),
							"Sorry, no network connection. Please try again later",
							6).show();
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "downloadnewsforCountry - fine");
			} else {
				// Null, or at most four characters long.
				Log.i(TAG,
						"downloadnewsforCountry - risposta del server errata");
				Toast.makeText(getBaseContext(),
						"Sorry, no network connection. Please try again later",
						6).show();
				try {
					waitdialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops everything up to and including the first '#', splits the rest on '#', and passes each
	 * piece to execSQL as a statement. Example: 'H#S1#S2' becomes ['S1','S2']. Any exception
	 * counts as zero rows.
	 */
	public class storenewsall extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String[] tokens;
			// '[#]' is a regex character class, so split cuts at a literal '#'.
			String delims = "[#]";
			Integer countdb;
			String contentnofirst = params[0];

			// With no '#', indexOf returns -1, endfirst is 0, and the whole string is kept.
			Integer endfirst = contentnofirst.indexOf("#") + 1;
			contentnofirst = contentnofirst.substring(endfirst);

			tokens = contentnofirst.split(delims);

			try {
				countdb = mDbHelper.execSQL(tokens);

			} catch (Exception e) {
				e.printStackTrace();
				countdb = 0;
			}

			return countdb;
		}

		@Override
		protected void onPostExecute(Integer countdb) {
			try {
				// Only a positive count moves on to the backup step; zero or an exception ends the
				// chain with an error toast.
				count = countdb;

				if (count > 0) {

					// Start backup
					new dobackuptableforRemoveDupl().execute();
				} else {
					Log.i(TAG, "storenewsall - problema inserimento nel db");
					Toast.makeText(getBaseContext(),
							"Network problem. Please try again later!", 6)
							.show();
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "storenewsall - problema inserimento nel db");
				Toast.makeText(getBaseContext(),
						"Network problem. Please try again later!", 6)
						.show();
				try {
					waitdialog.dismiss();
				} catch (Exception a) {
					a.printStackTrace();
				}
			}

		}
	}

	/**
	 * Removes duplicate non-preference rows after a fresh download. On success the list is
	 * refilled and the backup table is dropped. On failure the newspaper table is first restored
	 * from the backup taken just before, which holds the rows as they were right after the
	 * statements ran.
	 */
	public class RemoveDupl extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ctrl_remove;

			try {

				ctrl_remove = mDbHelper.RemoveDuplicateNotPref();

			} catch (Exception e1) {
				e1.printStackTrace();
				ctrl_remove = false;
			}

			return ctrl_remove;
		}

		@Override
		protected void onPostExecute(Boolean ctrl_remove) {

			if (ctrl_remove) {

				try {
					filldata();

				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "storenewsall - problema in filldata");
				}

				try {
					waitdialog.dismiss();
				} catch (Exception a) {
					a.printStackTrace();
				}

				try {
					mDbHelper.deleteNewspaperbk();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				mDbHelper.replaceNewspaperWithBackup();
				mDbHelper.deleteNewspaperbk();

				try {
					filldata();

				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "storenewsall - problema in filldata");
				}

				try {
					waitdialog.dismiss();
				} catch (Exception a) {
					a.printStackTrace();
				}

			}

		}

	}

	/**
	 * Backs up the newspaper table before duplicate removal. Result 1 means the backup succeeded
	 * and continues to RemoveDupl; 2 ends the chain, keeping the inserted rows as they are and
	 * refilling the list.
	 */
	public class dobackuptableforRemoveDupl extends
			AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			boolean controlbk;
			Integer check = 0;
			try {
				controlbk = mDbHelper.dobackup();
			} catch (Exception e) {
				e.printStackTrace();
				controlbk = false;
			}

			if (controlbk == true) {
				check = 1;

			} else {
				check = 2;
			}

			return check;
		}

		@Override
		protected void onPostExecute(Integer check) {
			if (check == 1) {
				new RemoveDupl().execute();
			} else {
				try {
					waitdialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				filldata();
			}

		}
	}

	/**
	 * Fetches the server's database version for the current country. A trimmed integer is saved as
	 * DBversionFor<country>, the value the periodic update check compares against. A null or empty
	 * body, a body containing 'error' or a non-number sets 'DBversionError', so onCreate retries
	 * on the next launch.
	 */
	public class CheckDbVersionForDownload extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			Log.i(TAG, "CheckDbVersionForCountry - inizio");
			String dbversion = null;
			try {
				dbversion = streamtostring(url[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return dbversion;
		}

		@Override
		protected void onPostExecute(String dbversion) {
			// 'error' is looked for before trimming, so a body mentioning it anywhere is rejected.
			if (dbversion != null && dbversion.length() > 0
					&& !dbversion.contains("error")) {

				dbversion = dbversion.trim();

				Integer dbversionint;
				try {
					dbversionint = Integer.parseInt(dbversion);
					dbversionformycountry = dbversionint;

					// The country is read again here, so a change made while the request was in
					// flight stores the version under the new country's key.
					String mycountry = updateCountry();
					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putInt(
							"DBversionFor" + mycountry,
							dbversionformycountry);
					prefsEditor.commit();

				} catch (NumberFormatException e) {
					e.printStackTrace();
					dbversionformycountry = 0;
					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putBoolean("DBversionError", true);
					prefsEditor.commit();

				}

			} else {

				dbversionformycountry = 0;
				preferences = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putBoolean("DBversionError", true);
				prefsEditor.commit();

			}

		}
	}

	/**
	 * Periodic check started by UpgradeCounterForCtrlUpdatenews. The update dialog opens only when
	 * the server version is strictly greater than the saved one (1 when none was saved) and
	 * 'actrunning' shows the activity is in front. Example: saved 3 and a reply of '4\n' trims to
	 * 4 > 3, so the dialog opens; a reply of 3 does nothing.
	 */
	private class CheckDbVersionForUpdate extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			Log.i(TAG, "CheckDbVersionForCountry - inizio");
			String dbversion = null;
			try {
				dbversion = streamtostring(url[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return dbversion;
		}

		@Override
		protected void onPostExecute(String dbversion) {

			if (dbversion != null && dbversion.length() > 0
					&& !dbversion.contains("error")) {
				dbversion = dbversion.trim();
				String mycountry = updateCountry();
				Integer dbversionint;
				try {
					dbversionint = Integer.parseInt(dbversion);
					// Kept in the field so the update chain can save it once the update succeeds.
					serverdbversion = dbversionint;

					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					int getcurrentdbversion = preferences.getInt("DBversionFor"
							+ mycountry, 1);
					if (serverdbversion > getcurrentdbversion) {

						preferences = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						boolean running = preferences.getBoolean("actrunning",
								false);
						if (running) {
							try {
								updatedialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the report. The dialog closes whatever the answer; only a body that trims to 'ok'
	 * thanks the user.
	 */
	private class reportbugasynk extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, "reportbug - inizio");
			String stringreport = null;
			try {
				stringreport = streamtostring(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return stringreport;
		}

		@Override
		protected void onPostExecute(String stringreport) {

			if (stringreport != null && stringreport.trim().equals("ok")) {
				reportdialog.dismiss();
				Toast.makeText(getBaseContext(),
						"Thank you for reporting the bug...", 6).show();
			} else {
				reportdialog.dismiss();
			}
		}
	}

	/**
	 * Last step of the update chain, run once the backup table exists. doUpdateforCountry applies
	 * the update, and an exception counts as zero rows.
	 */
	private class UpdateNewspaperForMyCountry extends
			AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... country) {

			String miacountry = country[0];
			Integer countfromupdate;

			try {
				countfromupdate = mDbHelper.doUpdateforCountry(miacountry);
			} catch (Exception e) {
				e.printStackTrace();
				countfromupdate = 0;
			}

			return countfromupdate;
		}

		@Override
		protected void onPostExecute(Integer countfromupdate) {

			// Zero means the update failed, so the table is restored from the backup. If the
			// restore also fails, 'Emergency' is stored as true and the user is asked to restart
			// the app.
			if (countfromupdate == 0) {
				boolean ctrl = mDbHelper.replaceNewspaperWithBackup();

				if (ctrl) {
					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Toast.makeText(
							getBaseContext(),
							"Problem in update process. Please try update again later",
							6).show();
				} else {
					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putBoolean("Emergency", true);
					prefsEditor.commit();
					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(
							getBaseContext(),
							"Serious problem in update process. Please try to close and re-open News app!",
							6).show();

				}

			} else {

				// On success the list is refilled, then the update rows and the backup are
				// deleted. The new server version is saved as the country's version whether or not
				// both deletes worked; a failed delete also sets 'Tablenodelete' and adds an
				// asterisk to the toast.
				filldata();

				boolean ctrlnewsupdate = mDbHelper.deleteRowsNewsupdate();
				boolean ctrlnewsbk = mDbHelper.deleteNewspaperbk();

				if (ctrlnewsupdate & ctrlnewsbk) {

					String mycountry = updateCountry();
					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putInt("DBversionFor" + mycountry,
							serverdbversion);
					prefsEditor.commit();

					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(getBaseContext(),
							"Newspapers successfully updated", 6).show();
				} else {
					String mycountry = updateCountry();
					preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putInt("DBversionFor" + mycountry,
							serverdbversion);
					prefsEditor.putBoolean("Tablenodelete", true);
					prefsEditor.commit();

					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(getBaseContext(),
							"Newspapers successfully updated*", 6).show();
				}
			}

		}

	}

	/**
	 * Backup step of the update chain. Result 1 continues to UpdateNewspaperForMyCountry for the
	 * current country; 2 stops with a toast and closes the progress dialog.
	 */
	private class dobackuptable extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			boolean controlbk;
			Integer check = 0;
			try {
				controlbk = mDbHelper.dobackup();
			} catch (Exception e) {
				e.printStackTrace();
				controlbk = false;
			}

			if (controlbk == true) {
				check = 1;

			} else {
				check = 2;

			}

			return check;
		}

		@Override
		protected void onPostExecute(Integer check) {

			if (check == 1) {
				
				String countrynow = updateCountry();

				try {
					new UpdateNewspaperForMyCountry().execute(countrynow);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getBaseContext(),
						"Failed to create backup table, please try again later!", 6).show();
				try {
					waitdialog2.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * First step of the update chain, started from the update dialog: fetch, storenewsforUpdate,
	 * dobackuptable, then UpdateNewspaperForMyCountry. waitdialog2 is shown only when 'actrunning'
	 * is true.
	 */
	private class downloadnewsforUpdate extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			boolean running = preferences.getBoolean("actrunning", false);
			if (running) {
				try {
					waitdialog2 = ProgressDialog.show(mContext, "",
							"Updating Newspapers", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(String... url) {
			Log.i(TAG, "downloadnewsforUpdate - inizio");
			String stringNewsinsert = null;

			try {
				stringNewsinsert = streamtostring(url[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return stringNewsinsert;
		}

		@Override
		protected void onPostExecute(String stringNewsinsert) {
			String newsStringforDb = null;
			// Same marker rule as the first download: the last four characters must contain '444',
			// and five characters are stripped.
			if (stringNewsinsert != null && stringNewsinsert.length() > 4) {
				String endstring = stringNewsinsert.substring(stringNewsinsert
						.length() - 4);

				if (endstring.contains("444")) {
					try {
						newsStringforDb = stringNewsinsert.substring(0,
								stringNewsinsert.length() - 5);

					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						new storenewsforUpdate().execute(newsStringforDb);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.i(TAG, "downloadnewsforUpdate - stringa corrotta");
					Toast.makeText(getBaseContext(),
							"No network connection. Please try again later",
							6).show();
					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "downloadnewsforUpdate - fine");
			} else {
				Log.i(TAG, "downloadnewsforUpdate - risposta del server errata");
				Toast.makeText(getBaseContext(),
						"No network connection. Please try again later", 6)
						.show();
				try {
					waitdialog2.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Unlike storenewsall, this keeps the first segment: the whole body is split on '#' and every
	 * piece is run. Example: 'S1#S2' gives ['S1','S2'].
	 */
	private class storenewsforUpdate extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {

			String[] tokens;
			String delims = "[#]";
			// Stays null if execSQL throws. Unboxing it in onPostExecute then throws, and the
			// outer catch reports the same error as a zero count.
			Integer countdb = null;
			tokens = params[0].split(delims);

			try {

				countdb = mDbHelper.execSQL(tokens);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return countdb;
		}

		@Override
		protected void onPostExecute(Integer countdb) {
			try {
				countupdate = countdb;
				// A positive count continues to the backup step.
				if (countupdate > 0) {
					new dobackuptable().execute();
				} else {
					Log.i(TAG, "storenewsforUpdate - problema inserimento nel db");
					Toast.makeText(getBaseContext(),
							"Problem in db. Please try again later", 6)
							.show();
					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "storenewsforUpdate - problema inserimento nel db");
				Toast.makeText(getBaseContext(),
						"Problem in db. Please try again later", 6).show();
				try {
					waitdialog2.dismiss();
				} catch (Exception a) {
					a.printStackTrace();
				}
			}

		}
	}

	// download the url content into a string
	public String streamtostring(String URL) throws IOException{
		// Reads the whole response body as UTF-8 text. A failure while opening the connection
		// throws IOException to the caller, but a failure in getInputStream, such as an HTTP error
		// status or a timeout, is only logged and the method returns an empty string. HTTPS
		// connections get a 10-second connect timeout only; plain HTTP connections also get a
		// 10-second read timeout.
		InputStream is = null;
		String s = "";
		final HttpURLConnection http;

		URL requestURL = new URL(URL);

		if (requestURL.getProtocol().toLowerCase().equals("https")) {
			final HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
			https.setConnectTimeout(10000);
			http = https;
		} else {
			http = (HttpURLConnection) requestURL.openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
		}

		try {
			is = http.getInputStream();
		}catch (Exception e) {
			e.printStackTrace();
		}

			if (is != null) {
				final Writer writer = new StringWriter();

				// Copies 1024-character chunks until read returns -1. The stream is closed even
				// when reading fails, in which case the IOException propagates.
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(is,
							"UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				s = writer.toString();
			}

		return s;
	}

	/**
	 * Turns a two-letter country code into the string sent as the country parameter of the
	 * download and update requests. Only the listed codes are handled: any other leaves isonumber
	 * null, and substring then throws NullPointerException, so callers must pass one of them.
	 */
	public String country2code(String country) {

		String isonumber = null;
		if (country.equals("AR")) {

			isonumber = "19";

		} else if (country.equals("AU")) {

			isonumber = "21";

		} else if (country.equals("BE")) {

			isonumber = "29";

		} else if (country.equals("BR")) {

			isonumber = "30";

		} else if (country.equals("CA")) {

			isonumber = "38";

		} else if (country.equals("CZ")) {

			isonumber = "41";

		} else if (country.equals("CL")) {

			isonumber = "48";

		} else if (country.equals("DK")) {

			isonumber = "50";

		} else if (country.equals("DE")) {

			isonumber = "54";

		} else if (country.equals("ES")) {

			isonumber = "59";

		} else if (country.equals("FR")) {

			isonumber = "61";

		} else if (country.equals("HK")) {

			isonumber = "67";

		} else if (country.equals("IN")) {

			isonumber = "70";

		} else if (country.equals("ID")) {

			isonumber = "71";

		} else if (country.equals("IE")) {

			isonumber = "74";

		} else if (country.equals("IT")) {

			isonumber = "77";

		} else if (country.equals("MY")) {

			isonumber = "81";

		} else if (country.equals("MX")) {

			isonumber = "83";

		} else if (country.equals("NL")) {

			isonumber = "85";

		} else if (country.equals("NO")) {

			isonumber = "88";

		} else if (country.equals("AT")) {

			isonumber = "91";

		} else if (country.equals("PL")) {

			isonumber = "92";

		} else if (country.equals("RU")) {

			isonumber = "93";

		} else if (country.equals("CH")) {

			isonumber = "45";

		} else if (country.equals("SE")) {

			isonumber = "66";

		} else if (country.equals("TR")) {

			isonumber = "12";

		} else if (country.equals("GB")) {

			isonumber = "96";

		} else if (country.equals("US")) {

			isonumber = "16";

		} else if (country.equals("UA")) {

			isonumber = "75";

		} else if (country.equals("TH")) {

			isonumber = "51";

		} else if (country.equals("KR")) {

			isonumber = "35";

		} else if (country.equals("CN")) {

			isonumber = "84";

		} else if (country.equals("JP")) {

			isonumber = "99";

		}

		// nextInt(1) always returns 0, so every filler is fixed (98 for the two-digit fillers, 8
		// for the single ones) and each country always gives the same string. Example: 'FR' maps
		// to '61', giving '98'+'6'+'98'+'98'+'8'+'1'+'8'+'98' = '986989881898'.
		Random random = new Random();

		int countrycode2Min = 1;
		int countrycode1Min = 1;

		String isofirst = isonumber.substring(0, 1);
		String isosecond = isonumber.substring(1, 2);

		// the two iso digits are wrapped between filler numbers
		String countrycode = String.valueOf(random.nextInt(countrycode2Min) + 98)
				+ isofirst
				+ String.valueOf(random.nextInt(countrycode2Min) + 98)
				+ String.valueOf(random.nextInt(countrycode2Min) + 98)
				+ String.valueOf(random.nextInt(countrycode1Min) + 8)
				+ isosecond
				+ String.valueOf(random.nextInt(countrycode1Min) + 8)
				+ String.valueOf(random.nextInt(countrycode2Min) + 98);

		return countrycode;
	}

	/**
	 * Offered by CheckDbVersionForUpdate. Upgrade starts downloadnewsforUpdate for the current
	 * country and closes the dialog. Close and skip only dismiss it, leaving the saved version
	 * unchanged, so a later check offers the update again.
	 */
	private void updatedialog() {

		final Dialog updatedialog = new Dialog(mContext,
				R.style.FullHeightDialog);
		updatedialog.setContentView(R.layout.updatedialog);
		updatedialog.setCancelable(true);
		Button upgrade = (Button) updatedialog.findViewById(R.id.upgradebutt);
		Button close = (Button) updatedialog.findViewById(R.id.closebutt);
		Button skip = (Button) updatedialog.findViewById(R.id.skip);

		upgrade.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String countrynow = updateCountry();
				String code = country2code(countrynow);
				new downloadnewsforUpdate()
						.execute("https://ssl.newsfeed.example/news_test/news_update.php?country="
								+ code);
				updatedialog.dismiss();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updatedialog.dismiss();
			}
		});

		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				updatedialog.dismiss();
			}

		});

		updatedialog.show();

	}

	/**
	 * Menu dialog opened by the settings button, leading to the reading list, add-newspaper,
	 * preferences, country and rating screens. Only the add screen is started for a result, so the
	 * list is refilled when it returns OK; a country change comes back through the preference
	 * listener instead.
	 */
	private void startsettingsdialog() {

		final Dialog homedialog = new Dialog(mContext, R.style.FullHeightDialog);

		homedialog.setOwnerActivity(this);

		WindowManager.LayoutParams WMLP = homedialog.getWindow().getAttributes();

		WMLP.x = -20;
		WMLP.y = -30;
		homedialog.getWindow().setAttributes(WMLP);

		homedialog.setContentView(R.layout.settings_dialog);
		homedialog.setCancelable(true);
		Button country = (Button) homedialog.findViewById(R.id.country);
		Button skip = (Button) homedialog.findViewById(R.id.skip);
		Button rate = (Button) homedialog.findViewById(R.id.rate);
		Button sett = (Button) homedialog.findViewById(R.id.settings);
		Button reading = (Button) homedialog.findViewById(R.id.reading);
		Button add = (Button) homedialog.findViewById(R.id.edit);

		reading.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(mContext, MyReadingListActivity.class);
				startActivity(i);
				homedialog.dismiss();

			}
		});

		add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(mContext, NewsEdit.class);
				startActivityForResult(i, ACTIVITY_ADD);
				homedialog.dismiss();

			}
		});

		sett.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(mContext, preferences_news.class);
				startActivity(i);
				homedialog.dismiss();

			}
		});

		country.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent i = new Intent(mContext, lang.class);
				startActivity(i);
				homedialog.dismiss();

			}
		});

		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				homedialog.dismiss();

			}
		});

		// Unlike the other buttons, rating leaves the dialog open.
		rate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=it.jalvolia.newspaper"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		homedialog.show();

	}

	/**
	 * Looks up the long-pressed row by its adapter id. Rows with rank 2 get item 4 (remove); all
	 * others get item 5 (report). onContextItemSelected matches on those ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderIcon(R.drawable.bug);
		menu.setHeaderTitle("Menu");

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		long id = info.id;

		newsCursor = mDbHelper.fetchMyNews(id);
		startManagingCursor(newsCursor);
		if (newsCursor != null && newsCursor.getCount() > 0) {

			int rankfromcp = newsCursor.getInt(newsCursor
					.getColumnIndexOrThrow("rank"));

			if (rankfromcp == 2) {
				menu.add(0, 4, 0, "Remove added news");
			} else {

				menu.add(0, 5, 0, "Report incorrect url");
			}

		} else {
			Toast.makeText(
					getBaseContext(),
					"Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!",
					4).show();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		int positioncontextitem = info.position;

		long id = info.id;

		// The row is read again because the menu choice arrives separately from the menu build.
		newsCursor = mDbHelper.fetchNews(id);
		startManagingCursor(newsCursor);

		// Case 4 breaks and returns the superclass result; case 5 returns true itself.
		switch (item.getItemId()) {

		case 4:

			if (newsCursor != null && newsCursor.getCount() > 0) {
				String name = newsCursor.getString(newsCursor
						.getColumnIndexOrThrow("name"));
				Toast.makeText(getBaseContext(), name + " cancelled",
						4).show();
				mDbHelper.deleteNews(id);
				filldata();
				getListView().setSelection(positioncontextitem);

			} else {
				Toast.makeText(
						getBaseContext(),
						"Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!",
						4).show();
			}
			break;

		case 5:

			if (newsCursor != null && newsCursor.getCount() > 0) {
				// Stored in fields because reportbug's send listener reads them later.
				nameforreport = newsCursor.getString(newsCursor
						.getColumnIndexOrThrow("name"));
				urlforreport = newsCursor.getString(newsCursor
						.getColumnIndexOrThrow("url"));

				reportbug();

			} else {
				Toast.makeText(getBaseContext(),
						"Sorry! You have a problem in Newspaper app!",
						4).show();

			}

			return true;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Opens the detail screen with the row's database id as '_id'.
		Intent h = new Intent(this, News.class);
		h.putExtra("_id", id);
		startActivityForResult(h, ACTIVITY_NEWSPAPER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Code 4 returns from preNewsList, which was started when IT had no rows. The rows are
		// counted again, and only a non-empty table refills the list.
		if ((resultCode == RESULT_OK) && requestCode == ACTIVITY_ADD) {
			filldata();
		} else if ((resultCode == RESULT_OK) && requestCode == 4) {

			int rowsexist = ctrldbrows("IT");

			if (rowsexist > 0) {
				filldata();
			} else {
				Toast.makeText(getBaseContext(),
						"Problema di rete! Prova a uscire e a rilanciare la app...",
						6).show();
			}

		} else if ((resultCode == RESULT_OK) && requestCode == 5) {
			Toast.makeText(getBaseContext(),
					"Relaunch Newspaper app for remove ads!", 6).show();

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		// Once 'actrunning' is false, tasks that start or finish while the activity is hidden show
		// neither progress dialogs nor the update dialog.
		super.onStop();
		Log.i(TAG, "on stop");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("actrunning", false);
		Log.i(TAG, "actrunn false");
		editor.commit();
		EasyTracker.getInstance(this).activityStop(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "on resume");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("actrunning", true);
		Log.i(TAG, "actrunn true");
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		// Cursors are released through their adapters before the database they came from is
		// closed.
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		if (adView != null) {
			adView.destroy();
		}
		if (newsall != null) {
			newsall.changeCursor(null);
		}
		if (newsprefs != null) {
			newsprefs.changeCursor(null);
		}
		Log.i(TAG, "db closed");
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * A 'pref' change switches between the all list and the preferences list; when it switches to
	 * preferences, the all list's scroll position is saved for later. A 'country' change starts a
	 * download if the new country has no rows, then refills.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("pref")) {
			Log.i(TAG, "preferencies changed");

			if (updatelist().equals("prefyes")) {
				firstPositionoflistview = getListView().getFirstVisiblePosition();
				Log.i(TAG, String.valueOf(firstPositionoflistview));
			}

			filldata();

		} else if (key.equals("country")) {

			DetectAndDownloadNewsForCountry();
			filldata();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;

		// Back finishes with RESULT_OK instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_OK, null);
			home.finish();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	public void screenmode() {
		// Pixel size of the default display, read once in onCreate.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		dispheight = metrics.heightPixels;
		dispwidth = metrics.widthPixels;

	}

	/**
	 * Report dialog for the entry chosen in the context menu; nameforreport and urlforreport must
	 * already be set.
	 */
	private void reportbug() {
		reportdialog = new Dialog(mContext, R.style.FullHeightDialog);
		reportdialog.setContentView(R.layout.reportbugdialog);
		reportdialog.setCancelable(true);
		Button close = (Button) reportdialog.findViewById(R.id.closebutt);
		Button cancel = (Button) reportdialog.findViewById(R.id.cancel);
		Button send = (Button) reportdialog.findViewById(R.id.send);

		TextView newsname = (TextView) reportdialog.findViewById(R.id.newsbug1);
		newsname.setText(nameforreport);

		final EditText mUrlText = (EditText) reportdialog
				.findViewById(R.id.comment);

		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String urlnow = urlforreport;
				String comment = mUrlText.getText().toString();

				// Example: the address 'a b?c&d' becomes 'a_b_c_d' before encoding.
				urlnow = urlnow.replace("&", "_").replace(" ", "_")
						.replace("?", "_");

				// A comment longer than 250 characters keeps its first 250 plus '...'.
				if (comment.length() > 250) {
					comment = comment.substring(0, 250) + "...";
				}

				// Whitespace becomes '_', then every non-word character other than the listed
				// accented vowels becomes a space; '_' is a word character, so it survives.
				// Example: 'bad link!' becomes 'bad_link!' and then 'bad_link '.
				comment = comment.replaceAll("\\s", "_").replaceAll(
						"[\\W&&[^àèéìòù]]", " ");

				new reportbugasynk()
						.execute("https://ssl.newsfeed.example/news_test/news_bug.php?url="
								+ Uri.encode(urlnow) + "&comment=" + Uri.encode(comment));

			}
		});

		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				reportdialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				reportdialog.dismiss();
			}
		});

		reportdialog.show();
	}
	
	/**
	 * Rate-or-share prompt shown on the third launch. Share sends the subject and text strings
	 * plus a store link through a chooser.
	 */
	private void ratedialog() {

		final Dialog ratedialog = new Dialog(this,R.style.FullHeightDialog);

		String subjecttext = getString(R.string.share_subject);
		String sharetext = getString(R.string.share_text);

		ratedialog.setContentView(R.layout.rate);
		ratedialog.setCancelable(true);
		Button rate = (Button) ratedialog.findViewById(R.id.rate);
		Button share = (Button) ratedialog.findViewById(R.id.share);
		Button close = (Button) ratedialog.findViewById(R.id.closebutt);
		Button skip = (Button) ratedialog.findViewById(R.id.skip_rate);

		rate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=it.jalvolia.newspaper"));
					startActivity(intent);
					ratedialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT,subjecttext);
					intent.putExtra(Intent.EXTRA_TEXT, sharetext + "\n\n"
							+ "http://market.android.com/details?id=it.jalvolia.newspaper&feature=search_result");
					Intent chooser = Intent.createChooser(intent,
							"Tell a friend about Newspaper app");
					startActivity(chooser);
					ratedialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				ratedialog.dismiss();

			}
		});

		skip.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				ratedialog.dismiss();

			}
		});

		ratedialog.show();

	}

	
	private void getDataFromBestPriceCP() {
	}

	/**
	 * Keeps a single row in the campaign provider: all rows are deleted, then one holding the
	 * current launch count is inserted.
	 */
	private void writeAppdataOnDb(Integer opentimes) {

		//delete data app from db
		getContentResolver().delete(NewspaperProviderCampaign.CONTENT_URI, null, null);
		//insert data app in db
		ContentValues values = new ContentValues();
		values.put("opentimes", opentimes);

		getContentResolver().insert(NewspaperProviderCampaign.CONTENT_URI, values);

	}

}
