/*
 * Downloads a '#'-separated payload for the country chosen in lang, stores it in the database and
 * lists the resulting rows with checkboxes so the user can untick some before confirming. onCreate
 * starts a chain of AsyncTasks, each started from the previous one's onPostExecute on the UI
 * thread: download, store, backup, duplicate removal, then filldata, which queries the rows and
 * binds them. Failures show a toast and finish with RESULT_OK, or skip straight to filldata. The
 * tasks share the activity's mDbHelper, waitdialog and imported fields. Ids unticked in the list
 * collect in imported and are deleted when the imp button is pressed.
 */
package it.jalvolia.newspaper;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class preNewsList  extends ListActivity {
	
	String TAG = "newsapp";
	Context mContext;
	/**
	 * Ids of rows whose checkbox the user has unticked. It is filled and emptied by the checkbox
	 * listeners and read by the imp button and by the binder when rows are redrawn.
	 */
	ArrayList<Integer> imported = new ArrayList<Integer>();
	
	private NewsDbAdapter mDbHelper;
    SimpleCursorAdapter newsall;
    SharedPreferences preferences;
    /**
     * Created only in downloadnewsforCountry.onPreExecute when "actrunning" is true, so it can
     * still be null; this is why every dismiss call sits in a try block.
     */
    ProgressDialog waitdialog;
    /**
     * Row count reported by execSQL; set in storenewsall.onPostExecute.
     */
    int count;
        
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
     
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.prenewslist);
    	mContext = this;
       
    	this.mDbHelper = new NewsDbAdapter(this);
    	
    	final Button imp = (Button) findViewById(R.id.imp);
    	imp.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Deletes every row the user unticked and then returns RESULT_OK; ticked rows stay
		    	// in the database.
		    	for (int ii : imported) {  
		        	mDbHelper.deleteNews(ii);
	            } 
		    	
		    	setResult(RESULT_OK);
            	finish();
		    }
		});
        
        String countrynow = updateCountry();
        // The stored code must be one that country2code maps. With the default "", its number
        // stays null and the call throws before any download starts.
        String code = country2code(countrynow);
        		
		new downloadnewsforCountry().execute("https://newsfeed.example/news_test/news.php?country="+code);
   }
    
    private String updateCountry() {
		SharedPreferences getpref = PreferenceManager.getDefaultSharedPreferences(this);
        String getcountry = getpref.getString("country", "");
        return getcountry;
		
	}
    
    /**
     * Maps a two-letter code to a two-character number and places the number's digits between
     * padding pieces to build the request parameter.
     */
    public String country2code(String country) {
    	String isonumber = null;
    	if (country.equals("AR")) {
    		isonumber = "19";
        }
    	if (country.equals("AU")) {
    		isonumber = "21";
        }
    	if (country.equals("BE")) {
    		isonumber = "29";
        }
    	if (country.equals("BR")) {
    		isonumber = "30";
        }
    	if (country.equals("CA")) {
    		isonumber = "38";
        }
    	if (country.equals("CZ")) {
    		isonumber = "41";
        }
    	if (country.equals("CL")) {
    		isonumber = "48";
        }
    	if (country.equals("DK")) {
    		isonumber = "50";
        }
    	if (country.equals("DE")) {
    		isonumber = "54";
        }
    	if (country.equals("ES")) {
    		isonumber = "59";
        }
    	if (country.equals("FR")) {
    		isonumber = "61";
        }
    	if (country.equals("HK")) {
    		isonumber = "67";
        }
    	if (country.equals("IN")) {
    		isonumber = "70";
        }
    	if (country.equals("ID")) {
    		isonumber = "71";
        }
    	if (country.equals("IE")) {
    		isonumber = "74";
        }
    	if (country.equals("IT")) {
    		isonumber = "77";
        }
    	if (country.equals("MY")) {
    		isonumber = "81";
        }
    	if (country.equals("MX")) {
    		isonumber = "83";
        }
    	if (country.equals("NL")) {
    		isonumber = "85";
        }
    	if (country.equals("NO")) {
    		isonumber = "88";
        }
    	if (country.equals("AT")) {
    		isonumber = "91";
        }
    	if (country.equals("PL")) {
    		isonumber = "92";
        }
    	if (country.equals("RU")) {
    		isonumber = "93";
        }
    	if (country.equals("CH")) {
    		isonumber = "45";
        }
    	if (country.equals("SE")) {
    		isonumber = "66";
        }
    	if (country.equals("TR")) {
    		isonumber = "12";
        }
    	if (country.equals("GB")) {
    		isonumber = "96";
        }
    	if (country.equals("US")) {
    		isonumber = "16";
        }
    	if (country.equals("UA")) {
    		isonumber = "75";
        }
    	if (country.equals("TH")) {
    		isonumber = "51";
        }
    	if (country.equals("KR")) {
    		isonumber = "35";
        }
    	if (country.equals("CN")) {
    		isonumber = "84";
        }
    	if (country.equals("JP")) {
    		isonumber = "99";
        }
    	
    	Random random = new Random();

        // Every number in the table has exactly two characters, and substring(0,1) and
        // substring(1,2) take them one at a time.
        String isofirst = isonumber.substring(0, 1);
        String isosecond = isonumber.substring(1, 2);
        // nextInt(1) always returns 0, so every padding piece is fixed: 98 where the bound is
        // countrycode2Min and 8 where it is countrycode1Min. For "IT", "77" becomes
        // "98"+"7"+"98"+"98"+"8"+"7"+"8"+"98" = "987989887898", twelve characters with the
        // number's digits in third and ninth place.
        int countrycode1Min = 1;
        int countrycode2Min = 1;
        
        // The two digits of the country number are interleaved with fixed padding digits
        String countrycode = String.valueOf(random.nextInt(countrycode2Min)+98) + isofirst + String.valueOf(random.nextInt(countrycode2Min)+98) + String.valueOf(random.nextInt(countrycode2Min)+98) + String.valueOf(random.nextInt(countrycode1Min)+8) + isosecond + String.valueOf(random.nextInt(countrycode1Min)+8) + String.valueOf(random.nextInt(countrycode2Min)+98);
       
        
        Log.i(TAG, "code = "+countrycode);
        
    	return countrycode;
    }
    
  
    /**
     * Parses the trimmed payload into tokens and inserts them; the result is the count returned by
     * execSQL, or 0 if it throws.
     */
    public class storenewsall extends AsyncTask<String,Void,Integer> {
	       
        @Override
        protected Integer doInBackground(String... params) {
        	
        	String contentnofirst = params[0];
        	// Everything up to and including the first '#' is dropped. If there is no '#', indexOf
        	// gives -1, the +1 makes it 0 and the whole string is kept. Example: "H#A#B" becomes
        	// "A#B", then {"A","B"}. split also drops trailing empty tokens, so "H#A#B#" gives the
        	// same two.
        	Integer endfirst = contentnofirst.indexOf("#");
            endfirst = endfirst+1;
            contentnofirst = contentnofirst.substring(endfirst);
                                        	
                int countdb = 0;
                    String delims = "[#]";
                    String[] tokens = contentnofirst.split(delims);                                        
                    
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
        	
            count = countdb;
            
  
            // Only a positive count moves on to the backup step. A count of 0, from an empty
            // insert or a thrown exception, ends the activity with a toast.
            if (count >0) {
                
           new dobackuptableforRemoveDupl().execute();
           
            } else {           
            	
            	Log.i(TAG, "storenewsall - problema inserimento nel db");
				Toast.makeText(getBaseContext(), "Network problem. Please try again later!", 6).show();
			    
			    try {
				    waitdialog.dismiss();
				    setResult(RESULT_OK);
                	finish();
                } catch (Exception e) {
					e.printStackTrace();
				}
			  }   
            } catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "storenewsall - problema inserimento nel db");
				Toast.makeText(getBaseContext(), "Network problem. Please try again later!", 6).show();
			   
			    try {
				    waitdialog.dismiss();
				    setResult(RESULT_OK);
                	finish();
                } catch (Exception e1) {
					e1.printStackTrace();
				}
			}
            
            
    			 
        }
	}
	
	/**
	 * Fetches the payload off the UI thread and checks its trailer before passing it to
	 * storenewsall.
	 */
	public class downloadnewsforCountry extends AsyncTask <String, Void, String> {
		
		 	@Override
	        protected void onPreExecute() {
		 		
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		    // The wait dialog appears only when the "actrunning" preference is true; otherwise
		    // waitdialog keeps its old value, which is null on a first run.
		    boolean running = preferences.getBoolean("actrunning", false);
      
		    Log.i(TAG, String.valueOf(running));
    	
		    if (running == true) {
    	 	  try{
	 			  waitdialog = ProgressDialog.show(preNewsList.this, "", "Loading Newspapers", true);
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
	            	// streamtostring returns "" when no input stream can be opened, and an
	            	// IOException while reading leaves null here. Both fail the length check in
	            	// onPostExecute.
	            	stringNewsinsert = streamtostring(url[0]); 
	            	                                 
	                
	                
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	                                 
				
				return stringNewsinsert;
	        }

	        @Override
	        protected void onPostExecute(String stringNewsinsert) {
		
	        	String newsStringforDb = null;
	        	// A valid response is longer than four characters and its last four contain "444".
	        	// substring then drops the last five characters, one more than were checked, so a
	        	// 20-character response keeps its first 15.
	        	if ((stringNewsinsert != null) && (stringNewsinsert.length() > 4)){
	        			
	        			if (stringNewsinsert.substring(stringNewsinsert.length()-4).contains("444") == true) {        			
                        	try {
                        			newsStringforDb = stringNewsinsert.substring(0,(stringNewsinsert.length()-5));
                        		
                    		} catch (Exception e) {
                    			e.printStackTrace();
                    		}
                        	
                        	try {	                        		
                        		
	                        		new storenewsall().execute(newsStringforDb);
	                        	
	                    		} catch (Exception e) {
                        			e.printStackTrace();	                        			
                        		}
                        	
	                        } else {
	                        	
	                        	
	                        		
	                        		// Any other ending is treated as corrupt: the user is told,
	                        		// and the activity closes with RESULT_OK as on the other
	                        		// failure paths.
	                        		Log.i(TAG, "downloadnewsforCountry - stringa corrotta");
	                        		Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later", 6).show();			   
	                        		
	                        		try {
					                    waitdialog.dismiss();
					                    setResult(RESULT_OK);
					                	finish();
					                } catch (Exception e) {
										e.printStackTrace();
									}
	                        }
	        			
	                        Log.i(TAG, "downloadnewsforCountry - fine");
	                        
	        		} else {
	        			
	        			Log.i(TAG, "downloadnewsforCountry - risposta del server errata");
	        			Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later", 6).show();
	        		    
	        		    try {
			                    waitdialog.dismiss();
			                    setResult(RESULT_OK);
			                	finish();
			                } catch (Exception e) {
								e.printStackTrace();
							}
	        		}
	                                   	        						
		}
	}
	
	/**
	 * Asks the database helper for a backup; success maps to 1, and failure or an exception maps
	 * to 2.
	 */
	public class dobackuptableforRemoveDupl extends AsyncTask <Void, Void, Integer> {
		 
				        	
	     @Override
	       protected Integer doInBackground(Void... voids) {
	       	  
	       	    boolean controlbk = false;
	       	    Integer check = 0;
                
	           try {
	           	controlbk = mDbHelper.dobackup();
	           } catch (Exception e) {
					e.printStackTrace();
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
	    	 
	    	 // Duplicates are removed only after a successful backup, because RemoveDupl's failure
	    	 // path restores from that backup. Without a backup, the list is shown as stored.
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
      * Runs the helper's duplicate removal in the background; an exception counts as failure.
      */
     public class RemoveDupl extends AsyncTask <Void, Void, Boolean> {
     	
          @Override
          protected Boolean doInBackground(Void... voids) {
          	  
          	    boolean ctrl_remove = false; 
                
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
        	  
        	  // On success the backup is no longer needed, so it is deleted after the list reload
        	  // starts. filldata only queues a task, so calling dismiss afterwards does not wait
        	  // for the query.
        	  if (ctrl_remove == true) {
     	    	 try {
		             filldata();
		         } catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "storenewsall - problema in filldata");
				}
 		        	 try {
		             waitdialog.dismiss();
		         } catch (Exception e) {
					e.printStackTrace();
				}
		 		             
			           	 try {
	  	             mDbHelper.deleteNewspaperbk();
	  	         } catch (Exception e) {
	  				e.printStackTrace();
	
	  			}	
     	    	 
     	     } else {
     	    	// On failure the table is first replaced from the backup and only then is the
     	    	// backup deleted. Reversing these two calls would leave nothing to restore from.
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
		         } catch (Exception e) {
					e.printStackTrace();
				}
     	     }	        	          
          }
         
     }
     
     /**
      * Reads the whole response body as UTF-8 text. HTTPS connections get a 10-second connect
      * timeout, while plain HTTP ones keep the default. The cast on openConnection requires an
      * http or https URL. If getInputStream throws, for example on an error status or with no
      * network, the trace is printed and "" is returned.
      */
     public String streamtostring(String URL1) throws IOException {
         URL requestURL = new URL(URL1);
         HttpURLConnection conn;
         
         if (requestURL.getProtocol().toLowerCase().equals("https")) {
             HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
             https.setConnectTimeout(10000);
             conn = https;
           } else {
        	   conn = (HttpURLConnection) requestURL.openConnection();
           }
         
         InputStream response = null;
       	 try {
       		 response = conn.getInputStream();
         } catch (Exception e) {
             e.printStackTrace();
         }
         
		String string = "";
       	 if (response != null) {
       		 Writer writer = new StringWriter();

       		 // Reads 1024 characters at a time until read returns -1. The finally block closes the
       		 // stream even when a read throws, and that IOException then reaches the caller.
       		 char[] buffer = new char[1024];
       		 try {
       			 Reader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
       			 int n;
       			 while ((n = reader.read(buffer)) != -1) {
       				writer.write(buffer, 0, n);
       			 }
       		 } finally {
       			 response.close();
       		 }
       		 string = writer.toString();
       	 } else {       		 
       		 string = "";
        	 }
       	
       	return string;
       }
		  
		  /**
		   * Reloads the list for the stored country: the query and row count run in the
		   * background, and the adapter is built in onPostExecute.
		   */
		  private void filldata() {
			  new FetchNewsForCountry().execute(updateCountry());
		  }
		  
		  private class FetchNewsForCountry extends AsyncTask<String, Void, Integer> {
			  
			  /**
			   * Written in doInBackground and read in onPostExecute; AsyncTask makes the
			   * background thread's writes visible on the UI thread.
			   */
			  Cursor newsCursor;
			  
			  @Override
	            protected Integer doInBackground(String... params) {
	        	  
	        	  String country = params[0];
				  newsCursor = mDbHelper.fetchCountryNews(country,"");
				  
				  // Let the activity manage the cursor while the list is built
				  startManagingCursor(newsCursor);
				  
				  // The count comes from a separate query and only decides whether the adapter is
				  // built, not which rows it shows.
				  int rowsexist = ctrldbrows(country);
				  
				  return rowsexist;
			  }
			  
		      @Override
				 protected void onPostExecute(Integer rowsexist) {
				    
				    if ((rowsexist >= 0) && (rowsexist != null)) {
				    	// Columns to display in each row
					    String[] from = new String[]{ "name", "mynews" };

					    // and the views those columns are bound to
					    newsall = new SimpleCursorAdapter(mContext, R.layout.newsrow_prelist, newsCursor, from,
					            new int[]{ R.id.text1, R.id.togglepref });
					    
				    // The binder handles only the mynews column. Returning false for the others
				    // lets SimpleCursorAdapter bind name into text1 itself.
				    newsall.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				    	
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							
							boolean set = false;
							
							int mynewsindex = cursor.getColumnIndexOrThrow("mynews");
		                     // The row's _id is read first so the click listener can capture it as
		                     // a final value.
		                     final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		                                     
		                     if (columnIndex == mynewsindex) {
		                    	
		                    	final CheckBox togglepref = (CheckBox) view;
		                         int mynewsValue = cursor.getInt(mynewsindex);
		                         togglepref.setOnClickListener(new View.OnClickListener() {
		                 		    @Override
		                 		    public void onClick(View v) {
		                 		    	
		                 		    	// The listener runs after the click has already toggled
		                 		    	// the box, so isChecked false means the user just unticked
		                 		    	// it and its id is queued for deletion.
		                 		    	if (togglepref.isChecked() == false) {
		                 		    		
		                 		    		imported.add(id);
		                 		    
		                 		    	} else {
		                 		   
		                 		    	 // Boxing with new Integer makes remove match by value;
		                 		    	 // remove(int) would remove by index instead.
		                 		    	 imported.remove(new Integer(id));
		                 		    
		                 		    	}
		                 			}
		                         });
		                         // A box is ticked only when mynews is 0 and the id is not in
		                         // imported, so a user's untick survives row recycling. Example:
		                         // mynews 0 with id 5 in imported shows unticked.
		                         togglepref.setChecked(mynewsValue == 0 && !imported.contains(id));
		                         set = true;
				            }
		                     
		                     return set;
						}
						
					 });
					
					 // Set the adapter for the list view
                     newsall.notifyDataSetChanged();
					      // After stopManagingCursor the activity no longer closes this cursor, so
					      // onDestroy closes it through the adapter.
					      setListAdapter(newsall);
					      
					      // From this point you should be managing the cursor yourself.
						    stopManagingCursor(newsCursor);
				    } else {
				    	 Toast.makeText(getBaseContext(), "Sorry, there was a problem! try again later! ", 6).show();
				    }
				}
		  }
		  
		  /**
		   * Counts the rows returned by fetchCountryNewsNotPref for the country and closes that
		   * cursor before returning; it is called from FetchNewsForCountry's background thread.
		   */
		  private int ctrldbrows(String country) { 
	        	
	        	Cursor newsCursor;
	        	int sum;
				
				 newsCursor = mDbHelper.fetchCountryNewsNotPref(country);
				      startManagingCursor(newsCursor);
				      
				      sum = newsCursor.getCount();
				      Log.i(TAG, "conteggio rows for "+country+" : "+sum);
				        
				      // From this point you should be managing the cursor yourself.
					    stopManagingCursor(newsCursor);					
					    newsCursor.close();
				  
				return sum;
				
				}
		  
		  @Override
		    protected void onDestroy() {
			 
		        super.onDestroy();
		        if (newsall != null) {
		        	// Closes the cursor held by the adapter, which the activity stopped managing
		        	// in FetchNewsForCountry.
		        	newsall.getCursor().close();
		        }
		    }
			
			@Override
		    protected void onPause() {
		      
				 super.onPause();
		            
		    }
			
			@Override
		    protected void onResume() {
		        
				super.onResume();
		        
		    }
}
