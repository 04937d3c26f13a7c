/*
 * Checks for an active network and the enabled preference, then builds a query URL carrying the
 * app's package name and hands it to an AsyncDBQuery task. That task's result string goes to
 * AsyncQuery.onPostExecute, which escapes ampersands and starts NotificationsParser. The parser
 * feeds the text through HandlerXmlNotifications on a background thread and builds at most one
 * MyNota. Back on the main thread, the record is shown only if its numeric id is greater than the
 * id last stored in the default shared preferences. notifyUser stores the new id first and then
 * picks one of four notification styles by the record's type.
 */
package uk.co.jalrolix.tools;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import it.jalvolia.newspaper.R;
import it.jalvolia.newspaper.start;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationIntentService extends IntentService {
	/**
	 * Preference key for the enabled switch; this class and NotificationStartAlarm both read it
	 * with a default of true.
	 */
	public static final String NOTIFICATION_ENABLED = "notif";
	/**
	 * Preference key for the highest id already handled; its default of 0 lets any positive id
	 * through on the first run.
	 */
	public static final String NOTIFICATION_ID = "id_notif";
	public static final String START_APP_FROM_NOTIFICATION = "start_from_notif";
	public static final String GET_NOTIFICATION = "getnotif";
	private boolean logs = true;
    private boolean isBound;
    private IBinder mBinder;
    private NotificationManager mNotificationManager;
    private AsyncQuery notifquery = null;
	private NotificationsParser NOTPARSE = null;
	private String url = "https://data.newsfeed.example/notifications/n.php";
	/**
	 * The untyped notification is posted under this id, while the other types use 0, so each
	 * posting replaces the earlier one that has the same id.
	 */
	private int NOTA_ID = 342; 
	public NotificationIntentService() {
		super("NotificationIntentService");   
	}

	protected void onHandleIntent(Intent intent) {
		// Only intents carrying the GET_NOTIFICATION extra, as NotificationReceiver sends, do any
		// work; any other intent returns at once.
		if ((intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey(GET_NOTIFICATION))){
			if (areWeConnected()){
				Boolean  notifenabled =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(NOTIFICATION_ENABLED, true);
				Uri.Builder ub = Uri.parse(url).buildUpon();
				// The package name is sent as the "id" query parameter.
				ub.appendQueryParameter("id", getPackageName());

				if (notifenabled) {
					String notifurl = ub.build().toString();
					if (logs) Log.d("NotificationIntentService", notifurl);
					// execute returns straight away, so onHandleIntent does not wait for the
					// download or the parsing.
					notifquery = (AsyncQuery) new AsyncQuery().execute(notifurl);
				}
			}
		}
		return;
	}
	public class AsyncQuery extends AsyncDBQuery {
		private String TAG = "AsyncDBQuery";
		/**
		 * Runs on the main thread with the string produced by the AsyncDBQuery background step;
		 * null or short results end the chain here.
		 */
		@Override
		protected void onPostExecute(String streamtostring) {
			if (logs) Log.i(TAG,"onpostexecute:" + streamtostring);
			if (streamtostring !=null){
				if (streamtostring.length() > 10){
					// Each & becomes &amp;, so a bare ampersand in the feed, as in a URL query,
					// parses as a literal character instead of failing the parse.
					new NotificationsParser().execute(new String [] {streamtostring.replace("&", "&amp;")});
					if (logs) Log.i(TAG,"stop loading asynk");
				} else {
					if ((streamtostring.length() < 10)&&(logs)) Log.i(TAG,"problems, string < 10");
				}
			} else {
				if (logs) Log.d(TAG, "nothing downloaded.");
			}	
		}
	}
	/**
	 * Collects fields while SAX events arrive; each closing </notif> at which id and text are both
	 * non-empty replaces nota, so the last such element is the one returned.
	 */
	public class HandlerXmlNotifications extends DefaultHandler {
    	Boolean currentElement = false;
    	String currentValue=null;
    	Boolean inNotif = false;
    	String id = "";
    	String text = "";
    	String action = "";
    	String type = "";
    	public Integer count = 0;
    	MyNota nota = null;
    	@Override
    	public void startElement(String uri, String localName,
    			String qName, Attributes attributes) throws SAXException {
    		currentElement = true;
    		// The buffer is cleared at every start tag, so at an end tag currentValue holds only
    		// the text since the latest start tag.
    		currentValue = "";
    		if (qName.equals("notif")){
    			inNotif = true;
    		}	
    		if (qName.equals("action")){
    			// The type comes from the "type" attribute of <action>, not from its text. It is
    			// read whether or not we are inside <notif>; without the attribute it is the default "".
    			this.type = attributes.getValue("type") != null ? attributes.getValue("type") : "";
    		}			   
    	}
    	@Override
    	public void endElement(String uri, String localName, String qName)
    	throws SAXException {
    		currentElement = false;
    		// id, text and action are kept only inside <notif>; the same tag names elsewhere are
    		// ignored.
    		if (qName.equals("id")&& inNotif) {
    			this.id = currentValue;
    		} 
    		if (qName.equals("text")&& inNotif) {
    			this.text = currentValue;
    		}  
    		if (qName.equals("action")&& inNotif) {
    			this.action = currentValue;
    		}  
    		if (qName.equals("notif")&& inNotif) {			
    			// If the id text is not a number, MyNota stores -1 and getData later returns null.
    			if ((id.length() > 0) && (text.length() > 0)){
    				nota = new MyNota(id,  text, action, type);
    			}				   
    			inNotif = false;
    		}
    	}
    	@Override
    	public void characters(char[] ch, int start, int length)
    	throws SAXException {
    		// Every text chunk after a start tag is appended (the parser splits text at entities such
    		// as "&amp;"). Clearing the flag in endElement stops whitespace between tags being added.
    		if(currentElement){
    			currentValue += new String(ch, start, length);
    		}	    	
    	}
    	/**
    	 * Returns null unless a record was built and its parsed id is positive.
    	 */
    	public MyNota getData(){
    		MyNota retval = null;
    		if ((nota != null) && (nota.getId() > 0)) {
    			retval = nota;
    		} 
    		return retval;
    	}
    }
    /**
     * Holds one parsed notice; the id text is trimmed and parsed, so " 12 " gives 12 and "abc"
     * gives -1.
     */
    public class MyNota {
    	
    	int id;
    	String text;
    	String type;
    	String action;
    	public MyNota(String _id, String _text, String _action, String _type){
    		// With an empty id string the field stays at its default 0, which getId reports as -1.
    		if (_id.length() > 0) {
    			String s = _id.trim();
    			try{
    				id = Integer.parseInt(s);
    			} catch (NumberFormatException e){
    				e.printStackTrace();
    				id = -1;
    			}
    		}
    		text = _text;
    		type = _type;
    		action = _action;
    	}
    	/**
    	 * Any id of zero or below is reported as -1, the value callers test against.
    	 */
    	public int getId(){
    		int retval = -1;
    		if (id > 0) retval=id;
    		return retval;    		
    	}
    	
    	/**
    	 * getText and getAction return null for empty strings, while getType returns "" so
    	 * notifyUser can compare it with equals.
    	 */
    	public String getText(){
    		String retval = null;
    		if (text.length() > 0) retval=text;
    		return retval;    		
    	}
    	public String getAction(){
    		String retval = null;
    		if (action.length() > 0) retval=action;
    		return retval;    		
    	}
    	public String getType(){
    		String retval = "";
    		if (type.length() > 0) retval=type;
    		return retval;    		
    	}

    }
	/**
	 * Parses on a background thread; onPostExecute then runs on the main thread and decides
	 * whether to notify.
	 */
	private class NotificationsParser extends AsyncTask<String, Void, Void> {
		private HandlerXmlNotifications handler;
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Only the first string is parsed.
				parseXML(params[0]);
			} catch (ParserConfigurationException ex) {
				ex.printStackTrace();
			} catch (SAXException ex) {
				ex.printStackTrace();
			}
			 return null;
		}
		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// The downloaded XML is untrusted: do not resolve external entities
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				// A fresh handler for each parse; onPostExecute reads its result afterwards.
				handler = new HandlerXmlNotifications();
				xr.setContentHandler(handler);
				// Parse errors are logged and dropped, so the handler keeps whatever it built
				// before the error and onPostExecute still runs.
				try {
					xr.parse(new InputSource(new StringReader(stream))); //Inputs the stream
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		 @Override
		 protected void onPostExecute(Void v) {
			 MyNota data = handler.getData();
		 	 if (data != null) {
		 		 // For example, with 5 stored, an id of 7 is shown and 7 is saved; an id of 5 or 3
		 		 // is ignored.
		 		 Integer id_frompref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(NOTIFICATION_ID, 0);
		 		 Boolean sendNota = false;
		 		 if (data.getId() > 0 ){
		 			 if (data.getId()> id_frompref){
		 				 sendNota = true;
		 			 }
		 		 }  
		 		 if (sendNota){
		 			 notifyUser(data);
		 		 }
		 	 }		 	  
		 }
	}
	/**
	 * Saves the id before choosing a branch, so a notice whose type matches no branch, or whose
	 * package is already installed, is still marked as handled and is never offered again.
	 */
	@SuppressWarnings("deprecation")
	private void  notifyUser(MyNota data){
		Boolean sendNota = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor edit =  sp.edit();
		edit.putInt(NOTIFICATION_ID, data.getId());
		edit.commit();
		// An untyped notice opens the start activity with the START_APP_FROM_NOTIFICATION action
		// and the notid extra.
		if (data.getType().equals("")){
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			Intent notificationIntent = new Intent(this.getApplicationContext(), start.class);
			notificationIntent.setAction(START_APP_FROM_NOTIFICATION);
			notificationIntent.putExtra("notid", NOTA_ID);
			PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);
			notification.setLatestEventInfo(this.getApplicationContext(),  this.getResources().getString(R.string.app_name) , data.getText(), contentIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Auto-cancel removes the notification from the bar once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTA_ID, notification);
		} else if (data.getType().equals("intentaction")){
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			Intent notificationIntent = new Intent(this.getApplicationContext(), start.class);
			notificationIntent.setAction(data.getAction());
			PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);
			notification.setLatestEventInfo(this.getApplicationContext(),  this.getResources().getString(R.string.app_name) , data.getText(), contentIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(0, notification);	
		} else if (data.getType().equals("packageformarket")){
			if (appInstalledOrNot(data.getAction())){
				sendNota = false;
			} 
			if (sendNota){
				Notification notification = new Notification();
				notification.icon = R.drawable.notification;
				notification.tickerText = data.getText();
				notification.when = System.currentTimeMillis();
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + data.getAction()));
				PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, 0);
				notification.setLatestEventInfo(this.getApplicationContext(),  this.getResources().getString(R.string.app_name) , data.getText(), contentIntent);
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(0, notification);	
				// Only for this one package, a shouldRecoverPurchases flag is also written to the
				// same preferences.
				if (data.getAction().equals("uk.co.jalrolix.wikiplatinum")) {
					edit.putBoolean("shouldRecoverPurchases", true);
					edit.commit();
				}
			}
		} else if (data.getType().equals("urlweb")){
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getAction()));
			PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, 0);
			notification.setLatestEventInfo(this.getApplicationContext(),  this.getResources().getString(R.string.app_name) , data.getText(), contentIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(0, notification);	
		}
	}
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	 * the next line means it is present.
	 */
	private boolean appInstalledOrNot(String uri) {
	    PackageManager pm = getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	/**
	 * Returns false when there is no active network at all, or when the active one is not
	 * connected.
	 */
	private boolean areWeConnected() {
		boolean retval = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		if (connectivity != null) {
			retval = connectivity.isConnected();
		} 
		return retval;
	}    
}
