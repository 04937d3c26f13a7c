package it.jalvolia.newspaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class Newsarticoli extends Activity {
	// Tag usato per i messaggi di log
	String TAG = "newsapp";
	// Elementi quali dimensione display, preferenze, ecc
	int dispheight,dispwidth;
	SharedPreferences preferences;
	// Webview in cui sarà caricata l'url web dell'articolo
	WebView myweb;
	// Riferimento all'activity stessa, usato per chiuderla
	final Activity MyActivity = this;
	// Context
	Context mContext = this;
	// Contiene il titolo del sito
	String titlenews;
	// Riferimento all'URL web dell'articolo
	String url = null;
	String urlforreport;
	String urlnotmobile = null;
	String country = null;
	String urlfilter = null;
	boolean gfilter;
	int mobileint;
	// Il nome della rivista (testata)
	String name =null;
	// Progress Bar usata nella webview per indicare il caricamento della pagina
	private ProgressBar pd;
	// Usata per interfacciarsi ad AdMob
	private AdView adView;
	// Tipo di layout utilizzato
	String urltype;
	String fontsize;
	// Stringa contenente l'agent settato nelle preferenze
	String useragent;
	
	@Override
	// Funzione richiamata quando viene premuto il bottone menu sarà necessario creare un menu 
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Creazione del menu dall'xml menunewsarticoli, presente nella cartella res
	    getMenuInflater().inflate(R.menu.menunewsarticoli, menu);
	    // Ritorna il risultato della funzione
	    return true;
	}
	// Funzione richiamata quando viene premuta una voce del menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Avvia la funzione corrispondente alla voce del menu selezionata
		switch (item.getItemId()) {
	        case R.id.home1:
	        	// Returns RESULT_OK to the calling activity before closing.
	        	setResult(RESULT_OK);
	        	finish();
	            return true;
	        case R.id.copytext1:
				try {
					// Sends a left-shift key press to the WebView, which older WebViews treat as
					// the start of text selection.
					KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
					shiftPressEvent.dispatch(myweb);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
	            return true;
	        case R.id.refresh1:
	            	// The cache mode set in fillwebview prefers cached copies, so the cache is
	            	// cleared first; otherwise a refresh could show the same stored page.
	            	myweb.clearCache(true);
	            	refreshpage();
	            return true;
	        case R.id.fontsize1:
	            	Intent em = new Intent(this, preferences_font.class);
	        		startActivity(em);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	// Funzione che serve a determinare le dimensioni dello schermo
	public void screenmode() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			dispheight = metrics.heightPixels;
			dispwidth = metrics.widthPixels;
	}
	// Funzione chiamata all'avvio dell'Activity: creazione
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		// Richiede la barra di avanzamento nella finestra
		 getWindow().requestFeature(Window.FEATURE_PROGRESS);
			// Verifica se nelle preferenze è impostato lo schermo intero
			boolean full = detectfullscreen();
			// Se il rilevamento ritorna vero
			if(full){
				// Imposta l'applicazione in full screen ...
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// ... e rimuove il flag che forza la modalità non a schermo intero
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			}
			// Altrimenti forza la modalità non a schermo intero
			else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		// Verifica dimensioni (usata per verificare le dimensioni dello schermo per la visualizzazione delle pubblicità)
	    screenmode();
		// Imposto il layout
		setContentView(R.layout.newsarticoli);
		// Funzione che determina il tipo di layout selezionato
		updateUrlType();
		// Preferenze
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Prendi l'URL web e il titolo della testata passati dall'activity precedente
		Bundle extras = getIntent().getExtras();
		// Without extras, url and name stay null.
		if(extras != null) {
			url = extras.getString("URL");
			name= extras.getString("name");
		}
		
		// Verifica se si è attualmente connessi alla Rete
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // With no active network, a message is shown and the activity is asked to finish, unless
	    // the URL is a copy saved for offline reading (file:).
	    final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
	    // Se attualmente la connessione dati non è attiva
	    if (activeNetwork == null && (url == null || !url.startsWith("file:"))) {
	    	Context context = getApplicationContext();
			CharSequence text = "Please ensure you have a connection to INTERNET then try to relaunch Newspaper mobile";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			finish(); 
	    }
	    
	    Button bug = (Button)findViewById(R.id.bug);
        
        bug.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
				startbugdialog();
				}
        });
	    
	    // riempimento con l'url specificato dall'activity precedente
		fillwebview(url);
	}

	private void startbugdialog() {
		final Dialog bugdialog = new Dialog(mContext,R.style.FullHeightDialog);
        bugdialog.setContentView(R.layout.bugdialog_articles);
        WindowManager.LayoutParams WMLP = bugdialog.getWindow().getAttributes();
        // These are small offsets applied to the dialog's window position.
        WMLP.x = -20;   //x position
        WMLP.y = -30;   //y position
        bugdialog.getWindow().setAttributes(WMLP);
        bugdialog.setCancelable(true);
        
        Button bug = (Button)bugdialog.findViewById(R.id.report);
        Button skip = (Button)bugdialog.findViewById(R.id.skip);
        Button rate = (Button)bugdialog.findViewById(R.id.rate);
        Button sett = (Button)bugdialog.findViewById(R.id.settings);
        Button share = (Button)bugdialog.findViewById(R.id.share);
        Button save = (Button)bugdialog.findViewById(R.id.save);
        
        save.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
				// The layout preference is read again because it may have changed through the
				// settings button since onCreate.
				updateUrlType(); 
		        // recupero il tipo di url dalle preferences
		     	
				if(urltype.equals("notmobile")){
					String title = "Newspaper";
					String message = "Sorry, you can't save articles in Desktop mode...";
					AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
					ad.setTitle(title);
					ad.setMessage(message);
					ad.setNegativeButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int arg1) {
						}
					});
					ad.setCancelable(true);
					ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					});
					ad.show();
			//se sono in url not mobile segnalo che non è possibile salvare
				}else{
				savePage();
				bugdialog.dismiss();
		}
	}
});
        // Condividi
        share.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
				// The title is the last one the page reported, and the URL is the one last passed
				// to fillwebview.
				share(titlenews, urlforreport);
				bugdialog.dismiss();
		}
	});
        bug.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
				reportbug();
				bugdialog.dismiss();
		
	}
});
        sett.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Newsarticoli.this, preferences_news.class);
				Newsarticoli.this.startActivity(i);
				bugdialog.dismiss();
		
	}
});
        skip.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
					bugdialog.dismiss();
		
	}
});
        rate.setOnClickListener(new View.OnClickListener()	{
	@Override
	public void onClick(View arg0) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// If no app can handle the market link, the exception is caught and only printed.
			intent.setData(Uri.parse("market://details?id=it.jalvolia.newspaper"));
			startActivity(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
}
});
        bugdialog.show();
	}
	
	/**
	 * This is a field so the report task can dismiss the dialog when it finishes. Opening a new
	 * report replaces the reference.
	 */
	private Dialog reportdialog;
	private void reportbug() {
		reportdialog = new Dialog(mContext,R.style.FullHeightDialog);
        reportdialog.setContentView(R.layout.reportbugdialog);
        
        reportdialog.setCancelable(true);
        
        Button close = (Button)reportdialog.findViewById(R.id.closebutt);
        Button cancel = (Button)reportdialog.findViewById(R.id.cancel);
        Button send = (Button)reportdialog.findViewById(R.id.send);
        TextView newsname = (TextView)reportdialog.findViewById(R.id.newsbug1);
        newsname.setText(name);
        
        final EditText mUrlText = (EditText)reportdialog.findViewById(R.id.comment);
        
        send.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
        			// Operazioni per rendere l'url inviabile

		   String urlnow = urlforreport; 
		String comment = mUrlText.getText().toString();
		   
		   // The page URL travels as one query parameter of the report URL; "&", "?" and spaces
		   // become underscores, so "a.php?id=1&p=2" is sent as "a.php_id=1_p=2".
		   urlnow = urlnow.replace("&", "_");
		   urlnow = urlnow.replace(" ","_");
		   urlnow = urlnow.replace("?","_");
		   
		   // A comment is capped at 250 characters plus "...". A 300-character comment becomes 253
		   // characters before the replacements below.
		   if(comment.length()>250){
		   	comment = comment.substring(0,250)+"...";
		   }
		   
		   comment = comment.replaceAll("\\s", "_");
		   // Whitespace is turned into underscores first, so it survives this pass: underscore is
		   // a word character, while every other non-word character except the listed accented
		   // vowels becomes a space. For example, "bad  layout!" becomes "bad__layout ", and the
		   // "..." added on truncation becomes three spaces.
		   comment = comment.replaceAll("[\\W&&[^àèéìòù]]", " ");
		   
			// Both values are encoded into the report URL.
			new reportbugasynk().execute("https://ssl.bugreport.example/news_test/news_bug.php?url="+ Uri.encode(urlnow) + "&comment=" + Uri.encode(comment));
						}
		});
		
		close.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
			    reportdialog.dismiss();
				}
		});
		
		cancel.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View arg0) {
			    reportdialog.dismiss();
				}
		});
		reportdialog.show();
	}
	
	private class reportbugasynk extends AsyncTask<String, Void, String>{
		String stringreport = null;
		protected String doInBackground(String... urls) {
			Log.i(TAG,"reportbug - inizio");
			try {
				stringreport = streamtostring(urls[0]);
		        return stringreport;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stringreport;
		
	    }	    
		protected void onPostExecute(String stringreport) {
		     // The server must answer "ok", and trimming lets a trailing newline still count as
		     // success. Any other answer, including the null returned after an IOException, closes
		     // the dialog with no message.
		     if(stringreport != null && stringreport.trim().equals("ok")){
		    	 reportdialog.dismiss();
		    	 Toast.makeText(getBaseContext(), "Thank you for reporting the bug...", 6).show();
		     }else{
		    	 reportdialog.dismiss();
		     }
	     }
	}
	
	/**
	 * Reads the whole response body as UTF-8 text. If the input stream cannot be opened, the error
	 * is only printed and an empty string is returned, not null. A malformed URL or a read failure
	 * throws IOException to the caller.
	 */
	public String streamtostring(String urlstring) throws IOException{
		// Imposto l'url nei dati di connessione
		URL requestURL = new URL(urlstring);
		// Dammi l'http in base al protocollo che usa l'url 
		// Se il protocollo dell'url è https
	    HttpURLConnection conn;
        if(requestURL.getProtocol().toLowerCase().equals("https")) {
            final HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
            // The 10 second connect timeout is set only on the https branch; plain http keeps the
            // default.
            https.setConnectTimeout(10000);
            conn = https;	// utilizza il verifier predefinito
        } else {
        	conn = (HttpURLConnection) requestURL.openConnection();
        }
		
        InputStream is = null;
		try {
			is = conn.getInputStream();
		}catch(Exception e1){ e1.printStackTrace();
		}
        String jsonString = "";
        if (is != null) {
            final Writer writer = new StringWriter();	// Output stream

	        final char[] buffer = new char[1024];	// Buffer
	        try {
	            final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));  
	            int n;
				while ((n = reader.read(buffer)) != -1) {
				    writer.write(buffer, 0, n);

				}
	        } finally {
	            // The stream is closed even when a read throws, and the exception still reaches
	            // the caller.
	            is.close();
	        }
	        jsonString = writer.toString();
        }
        return jsonString;
    }
	
    // The following two methods rely on the platform's default certificate and hostname checks
    /**
     * Hostname verifier that delegates to the platform default
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

   /**
    * Use the platform's default trust managers for server certificates
    */
   private static void useDefaultTrustManagers() {        
       // Install a socket factory backed by the default trust managers
       try {
    	   final SSLContext sc = SSLContext.getInstance("TLS");  
           sc.init(null, null, new SecureRandom());  
           HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
       } 
       catch (Exception e) { e.printStackTrace();
       }
   }

	// Ricarica pagina
	public void refreshpage(){
		// Reloading goes through the full setup again: scale, user agent, font and clients are
		// reapplied to the URL currently shown.
		String urladesso=myweb.getUrl();
		fillwebview(urladesso);
	}
    @SuppressLint("NewApi")
	// Funzione per il riempimento della webview con uno specifico url
	public void fillwebview(String url) {
    	// Report and share use this URL. Links followed inside the page do not update it; only
    	// onCreate and refresh do.
    	this.urlforreport = url;
		// Crea la webview
		myweb = (WebView) findViewById(R.id.webview);
		// Crea la progress bar usata per indicare il caricamento del sito
        pd = (ProgressBar) findViewById(R.id.progressbar_default);

		// Abilita JavaScript
		myweb.getSettings().setJavaScriptEnabled(true);
		// Calcola la scala in percentuale in base alla densità dello schermo
		final float scale=getResources().getDisplayMetrics().density*100;
		// Density is turned into a percentage for setInitialScale. Density 1.5 gives 150 and
		// density 2.0 gives 200.
		final int valueScale = Math.round(scale);
		
		// Se il layout è mobile
		if(urltype.equals("mobile")) {
			// Setta la scala di visualizzazione in base alla percentuale
			myweb.setInitialScale(valueScale);
			// Imposta l'user agent
			myweb.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		} else {
			// Setta la scala di visualizzazione iniziale al minimo
			myweb.setInitialScale(1);
			// Imposta l'user agent
			myweb.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
		}
		// Abilita gli zoom manuali
		myweb.getSettings().setBuiltInZoomControls(true);
		// Abilita la viewport ampia
		myweb.getSettings().setUseWideViewPort(true);
		// Salva le password
		myweb.getSettings().setSavePassword(true);
		// Salva i dati dei form
		myweb.getSettings().setSaveFormData(true);
		// Abilita l'accesso ai file (utile se accedi al file system)
		myweb.getSettings().setAllowFileAccess(true);
		
		// Se la versione SDK è > 7 e < 11
		if (Integer.parseInt(Build.VERSION.SDK)>7 && Integer.parseInt(Build.VERSION.SDK)<11) {
			// Abilita l'utilizzo dei plugin
			myweb.getSettings().setPluginState(WebSettings.PluginState.ON);
			}
        // Usa la cache se disponibile, altrimenti la rete
        myweb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
       // Imposta il font
		updatePreferencesData();

			
        // Al fine di utilizzare toast, progressbar e altro
		myweb.setWebChromeClient(new WebChromeClient() {
			
			TextView myText = (TextView) findViewById(R.id.textitle);
			
			public void onReceivedTitle(WebView view, String title) {
				// Quando riceve il titolo lo imposta nella textbar
				titlenews = title;
				myText.setText(titlenews);	

          }
			
			// Progress bar di caricamento
			public void onProgressChanged(WebView view, int progress)
           {
               // Make the bar disappear after URL is loaded
               if(progress < 100 && pd.getVisibility() == ProgressBar.INVISIBLE)
               {
                   pd.setVisibility(ProgressBar.VISIBLE);
               }
               pd.setProgress(progress);
               if(progress == 100)
               {
               	pd.setProgress(0);
                   pd.setVisibility(ProgressBar.INVISIBLE);
               }
           };
		});
		
		// Permette alla webview di gestire i link nel sito anziché lanciare un ulteriore istanza di browser
		myweb.setWebViewClient(new WebViewClient() {
			// Funzione chiamata quando la webviewer non riesce a caricare il sito/url correttamente
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            	Toast notvald = Toast.makeText(getBaseContext(), "Error: "+ errorCode +  "Not valid URL", 6);
    			notvald.show();
            }
			// Funzione per il caricamento dell'url
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Indirizza l'url
				view.loadUrl(url);
				// Returning true after loading the URL here keeps every followed link inside this
				// WebView.
				return true;
				}
		});
		// Mostrare ads se necessario
		showadmob();
		// Carico l'url: deve essere l'ultimo comando dopo le personalizzazioni
		myweb.loadUrl(url);
			}
	
	/**
	 * Per impostare le preferenze scelte dallo screen Preferenze
	 */
	private void updatePreferencesData()
	{
		// Carico le preferenze salvate
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A font value that isn't a whole number once spaces are trimmed leaves the size
		// unchanged. For example, " 14 " gives 14.
		fontsize = prefs.getString("font", "");
		useragent = prefs.getString("user_agent", "");
		
		// Imposta la dimensione del font se non è impostata ad AUTO
		if(!(fontsize.equals("auto")))
		{
			try {
				// Converto ad INT 
				int int_fontsize = Integer.parseInt(fontsize.trim());
				// Prendo il riferimento alle settings
				final WebSettings webSettings = myweb.getSettings();
				// Imposto la dimensione del font
				webSettings.setDefaultFontSize(int_fontsize);
			}
			// Se la conversione a Int non funziona il font resta invariato
			catch (NumberFormatException e) {}
		}
		// Imposta l'agent se è stato modificato dalle preferenze
		if(!(useragent.equals("normal")))
		{
			final WebSettings webSettings = myweb.getSettings();
			webSettings.setUserAgentString(useragent);
		}
	}
	
	/** 
	 * Questa funzione utilizza un downloader dedicato per il download della pagina
	 */
	private void savePage() {
		// Avvia il download in background
		new downloadingAndToDBTask().execute((Void) null);
	}
	
	// Ogni qualvolta che si clicca sull'apposito bottone per il salvataggio di una pagina
	// si attiva il downloadingAndToDBTask che prima avvisa con un toast
	// che si sta procedendo al download, poi chiama il downloadingAndStore che procede ad effettuare il download 
	// della pagina
	private class downloadingAndToDBTask extends AsyncTask<Void, Void, String>{
		protected void onPreExecute() {
				super.onPreExecute();									//	l'onpreexecute viene eseguita all'interno del thread UI (bene farla breve)
				Log.i("Tagemi","start download");						// message log
				Toast.makeText(getBaseContext(), getResources().getString(R.string.download_title), 6).show();
                // Informa il fatto che sta provvedendo al download
				SharedPreferences.Editor editor =  preferences.edit();
				// The "downloading" flag is set to "yes" on the UI thread before the background
				// work. Each of the three return paths of downloadingAndStore sets it back to
				// "no".
				editor.putString("downloading", "yes");
				editor.commit();
				
		    }
	    protected String doInBackground(Void... params) {
			return downloadingAndStore();
		}
	    protected void onPostExecute(String result) {
		     super.onPostExecute(result);
		     Log.i("Tagemi","stop download");
		     Toast.makeText(getBaseContext(), result, 6).show();
	     }
	}

	/** 
	 * Si procede al download della pagina mediante un downloader dedicato
	 * @return Ritorna il messaggio di successo oppure il messaggio di errore
	 */	
	public String downloadingAndStore() {
		// Imposta l'editor per le preferenze
		final SharedPreferences.Editor editor =  preferences.edit();
		// Recupera l'url dalla webview
		final String url =  onUiThread(() -> myweb.getOriginalUrl());
		// Recupera il titolo dalla webview
		final String title =  onUiThread(() -> myweb.getTitle());
		// Recupera la screenshot della pagina
		final Bitmap screenshot = onUiThread(() -> createScreenshot(myweb));
		
		// Verifica se la SD-Card è disponibile
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Prende il percorso home dello storage
			final File sdCardDir = Environment.getExternalStorageDirectory();
			// Crea la directory
			final File saveDir = new File (String.format("%s/newsapp", sdCardDir));
			// Se la directory non esiste la crea
			if (!saveDir.exists()) {
				// Creates only the final "newsapp" folder inside external storage.
				saveDir.mkdir();
            }
        
			// Fai scaricare la pagina al downloader
			// Il downloader ritorna l'indirizzo locale della pagina
			final String locator = NewsarticoliPageDownloader.download(url, saveDir,
					onUiThread(() -> myweb.getSettings().getUserAgentString()), title);
			// Se il downloader ritorna null allora restituisce un errore
			if (locator == null) {
				editor.putString("downloading", "no");
				editor.commit();
				// Messaggio di errore
				return (getText(R.string.save_error).toString());
			// Altrimenti significa che il download è avvenuto con successo!
			} else {
				// Imposta il tempo di download
				final long time = System.currentTimeMillis();
				// I ContentValues sono usati per inserire le informazioni nel contentProvider
				ContentValues cvs = new ContentValues();
				// Imposta il titolo della pagina appena scaricata
				cvs.put("title", title);
				// Imposta i tempi di download e modifica
				cvs.put("download_time", Long.valueOf(time));
				// On insert, the download time and the modification time are the same value.
				cvs.put("modified", Long.valueOf(time));
				// Destinazione della pagina
				cvs.put("locator", locator);
				// Lo screenshot viene salvato come miniatura
				cvs.put("thumbnail", bitmapToBytes(screenshot));
				// L'url online della pagina
				cvs.put("online_url", url);
				// Inserisce un nuovo elemento nel content provider
				getContentResolver().insert(Newspaper_cp.NewsColumns.CONTENT_URI, cvs);

				// Preferenze: non sta più scaricando (done)
				editor.putString("downloading", "no");
				editor.commit();
				return (getText(R.string.save_success).toString());
			}
		} else {
			// Nel caso in cui la scheda SD non è disponibile
			// Preferenze: non sta più scaricando (done)
			editor.putString("downloading", "no");
			editor.commit();
			return (getText(R.string.sd_card_error).toString());
			}
	}
	
	/** The WebView may only be used on the UI thread: the read runs there and its result is awaited. */
	private <T> T onUiThread(Callable<T> read) {
		FutureTask<T> task = new FutureTask<T>(read);
		runOnUiThread(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Zero means "not computed yet". Both sizes are computed once per process from the first
	 * density seen; density 2.0 gives 180 by 160 pixels.
	 */
	static private int THUMBNAIL_WIDTH = 0;
	static private int THUMBNAIL_HEIGHT = 0; 
	
	static int getDesiredThumbnailWidth(Context context) {
		if (THUMBNAIL_WIDTH == 0) {
			// Andando a recuperare il riferimento alle metriche
			float tmpD = context.getResources().getDisplayMetrics().density;
			// Ottiene la larghezza
			THUMBNAIL_WIDTH = (int) (90 * tmpD);
			// Ottiene l'altezza
			THUMBNAIL_HEIGHT = (int) (80 * tmpD);
		}
		return THUMBNAIL_WIDTH;
	}

	static int getDesiredThumbnailHeight(Context context) {
		// The height is only set by the width getter, so that getter must run first.
		getDesiredThumbnailWidth(context);
		return THUMBNAIL_HEIGHT;
	}
	// Funzione per effettuare uno screenshot in miniatura della pagina
	private Bitmap createScreenshot(WebView w){
		// Imposta un riferimento alla picture
		Picture p =w.capturePicture();
		Bitmap b = null;
		if (p != null) {
			
		// Crea la bitmap
		b = Bitmap.createBitmap(getDesiredThumbnailWidth(this), getDesiredThumbnailHeight(this), Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(b);
		// Ottiene la larghezza catturata
		int CapturedWidth = p.getWidth();
		// Scala la dimensione
		if (CapturedWidth > 0) {
			float scale = (float) getDesiredThumbnailWidth(this) / CapturedWidth;
			canvas.scale(scale,scale);
		}
        // Disegna sulla canvas
		p.draw(canvas);
		}
		return b;
	}
	
	  private static byte[] bitmapToBytes(Bitmap bitmap) {
		  byte[] value = null;
		   if (bitmap == null) {
		           value = null;
		   } else {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // PNG is lossless, so the quality value of 100 has no effect.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    value = baos.toByteArray();
		   } 
		   return value;
	  }
	  
	  // Salva lo stato della WebView
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  myweb.saveState(outState);
	  }
	
  // Funzione che gestisce messaggio pausa dell'activity
	@Override
	protected void onPause() {
	     super.onPause();
	}
  // Funzione che gestisce il messaggio di ritorno (resume) dell'activity
	@Override
	protected void onResume() {
		super.onResume();
	     // Preferences are reapplied on every resume, so font and agent changes made in the
	     // preference screens take effect on return.
	     updatePreferencesData();
	}
  // Fine dell'activity: destroy
	@Override
	protected void onDestroy() {
		   super.onDestroy();
		   if (adView != null) {
			   adView.destroy();
		   }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 // Back first walks the page history. Only when there is no earlier page does it close the
	 // activity.
	 if ((keyCode == KeyEvent.KEYCODE_BACK) && myweb.canGoBack()) {
		 myweb.goBack();
		 return true;
	 }
	 if ((keyCode == KeyEvent.KEYCODE_BACK) && !myweb.canGoBack()) {
		 MyActivity.finish();
	 }
	 return super.onKeyDown(keyCode, event);
	}
	//Analytics
	  @Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	  
	  
	// Funzione che determina se il layout è di tipo mobile in caso contrario lo è a desktop
	private void updateUrlType() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		urltype = prefs.getString("url", "");
	}
	// Funzione chiamata quando l'activity viene fermata
	@Override
	protected void onStop() {
	 super.onStop();
 	 // Loading is stopped whenever the activity is no longer visible.
 	 myweb.stopLoading();
    EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void showadmob() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean showads = this.preferences.getBoolean("ShowAds", false);	
			if (showads == true){
				int maxsizedisplay;
				// The larger side is used, so orientation does not matter. A 480x800 screen gives
				// 800, which is above 401, so a banner is shown if the "ShowAds" preference is on;
				// it is off by default.
				if(dispheight>dispwidth) { maxsizedisplay = dispheight; } else { maxsizedisplay = dispwidth;}
				// A refresh runs this again; the banner already shown stays the only one.
				if(maxsizedisplay>401 && adView == null){
					adView = new AdView(this);
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					adView.setAdSize(AdSize.BANNER);
					LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layoutweb3);
					layout.addView(adView);
					// Ad Request 
					AdRequest adRequest = new AdRequest.Builder().build();
					//Initiate a generic request to load it with an ad
					adView.loadAd(adRequest);
				}
			}
	}
	
	private boolean detectfullscreen() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean full = preferences.getBoolean("fullscreen", false);
		return full;
	}
	
	public void share(String newsname, String url)
	{
	Intent shareintent = new Intent(Intent.ACTION_SEND);
	shareintent.setType("text/plain");
	shareintent.putExtra(Intent.EXTRA_SUBJECT, newsname);
	shareintent.putExtra(Intent.EXTRA_TEXT,url);
	startActivity(Intent.createChooser(shareintent, "Share"));
	}
}
