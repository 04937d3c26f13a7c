/*
 * Shows a fixed list of two-letter country codes as rows with a flag and a native-language name,
 * and saves the tapped code to the default shared preferences under "country" before closing.
 * onCreate hands the codes to the inner adapter. The adapter changes only how each code is drawn,
 * so the list items stay the raw codes. The click handler reads that raw code back through
 * getListAdapter, and preNewsList later reads it and maps it to a request number.
 */
package it.jalvolia.newspaper;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class lang extends ListActivity {

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.popupcountry);
	   
	    
	    // These codes are the values that get stored. Each one has a branch in getView that picks
	    // its flag and label, and a branch in preNewsList.country2code that picks its number. A
	    // code added here without both branches keeps its raw code as the label, and country2code
	    // leaves its number null.
	    String[] values = new String[] {"AR","AU","BE","BR","CA","CL","CN", "CZ","DE","DK","IE","ES","FR","HK","ID","IN","IT","JP","KR","MX","MY","NL","NO","AT","PL","RU","SE","CH","TH","TR", "UA","GB","US"};   
	    
	    setListAdapter(new CountryArrayAdapter(this, values));
	}
	
	 @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // getItem returns the element of values at this position, so the stored value is a code
	    // such as "IT", not a shown label such as "Italia".
	    Object o = this.getListAdapter().getItem(position);
	    String keyword = o.toString();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor putcountry = prefs.edit();
        putcountry.putString("country", keyword);
        // commit writes synchronously, so the choice is already saved when finish returns to the
        // caller; its boolean result is ignored.
        putcountry.commit();
        this.finish();
	  }
	 
	 /**
	  * Draws each code as a row from R.layout.countryselect and reuses recycled rows through a
	  * ViewHolder kept in the row's tag. names is the same array passed to the superclass, and
	  * getView indexes it directly by position.
	  */
	 public class CountryArrayAdapter extends ArrayAdapter<String> {
		 		
		 private final Activity context;
		 private final String[] names;
		 
		  	
		    public CountryArrayAdapter(Activity context,
		        String [] names) {
		      super(context, R.layout.countryselect, names);
		      this.context = context;
		      this.names = names;
		    }

		    
		    
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		      View rowView=convertView;
		      
		      // Only a freshly inflated row gets a new holder. A recycled convertView already
		      // carries one in its tag, so findViewById runs once per row view rather than on
		      // every scroll.
		      if (rowView==null) {
		        rowView = context.getLayoutInflater().inflate(R.layout.countryselect, null);
		        ViewHolder viewHolder = new ViewHolder();
		    	viewHolder.text = (TextView) rowView.findViewById(R.id.text1);
		    	viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
		        rowView.setTag(viewHolder);
		      }

		      ViewHolder holder = (ViewHolder) rowView.getTag();
		      // The raw code is set first as a fallback, and a matching branch below overwrites
		      // both text and image. The checks are independent ifs, but a code matches at most
		      // one of them. A code with no branch keeps the code as its text and, on a recycled
		      // row, keeps the image of whichever row used the view before.
		      String s = this.names[position];
	          holder.text.setText(s);
	          // Example: for "IT" the row shows the it drawable with the label "Italia".
	          if (s.equals("IT") == true) {
            	holder.image.setImageResource(R.drawable.it);
            	holder.text.setText("Italia");
	          }
	          if (s.equals("AR") == true) {
	            	holder.image.setImageResource(R.drawable.ar);
	            	holder.text.setText("Argentina");
		          }
	          if (s.equals("US") == true) {
	             	holder.image.setImageResource(R.drawable.us);
	             	holder.text.setText("United States");
		           }
	          if (s.equals("GB") == true) {
		            holder.image.setImageResource(R.drawable.gb);
		            holder.text.setText("United Kindom");  
		           }
	          if (s.equals("TR") == true) {
		            holder.image.setImageResource(R.drawable.tr);
		            holder.text.setText("T\u00fcrkiye");
	           }
	          if (s.equals("FR") == true) {
		            holder.image.setImageResource(R.drawable.fr);
		            holder.text.setText("France");
	           }
	          if (s.equals("ES") == true) {
		            holder.image.setImageResource(R.drawable.es);
		            holder.text.setText("Espa\u00f1a");
	           }
	          if (s.equals("JP") == true) {
		            holder.image.setImageResource(R.drawable.jp);
		            holder.text.setText("Nippon");
	           }
	          if (s.equals("DE") == true) {
		            holder.image.setImageResource(R.drawable.de);
		            holder.text.setText("Deutschland");
	           }
	          if (s.equals("CA") == true) {
		            holder.image.setImageResource(R.drawable.ca);
		            holder.text.setText("Canada");
	           }
	          if (s.equals("IN") == true) {
		            holder.image.setImageResource(R.drawable.in);
		            holder.text.setText("India (Bhar\u00f4t)");
	           }
	          if (s.equals("CH") == true) {
		            holder.image.setImageResource(R.drawable.ch);
		            holder.text.setText("Schweiz");
	           }
	          if (s.equals("AU") == true) {
		            holder.image.setImageResource(R.drawable.au);
		            holder.text.setText("Australia");
	           }
	          if (s.equals("IE") == true) {
		            holder.image.setImageResource(R.drawable.ie);
		            holder.text.setText("\u00c9ire");
	           }
	          if (s.equals("RU") == true) {
		            holder.image.setImageResource(R.drawable.ru);
		            holder.text.setText("\u0420\u043e\u0441\u0441\u0438\u044f");
	           }
	          if (s.equals("NL") == true) {
		            holder.image.setImageResource(R.drawable.nl);
		            holder.text.setText("Nederland");
	           }
	          if (s.equals("KR") == true) {
		            holder.image.setImageResource(R.drawable.kr);
		            holder.text.setText("\ud55c\uad6d / \u97d3\u570b - Hanguk");
	           }
	          if (s.equals("MY") == true) {
		            holder.image.setImageResource(R.drawable.my);
		            holder.text.setText("Malaysia");
	           }
	          if (s.equals("HK") == true) {
		            holder.image.setImageResource(R.drawable.hk);
		            holder.text.setText("Hong Kong");
	           }
	          if (s.equals("TH") == true) {
		            holder.image.setImageResource(R.drawable.th);
		            holder.text.setText("\u0e40\u0e21\u0e37\u0e2d\u0e07\u0e44\u0e17\u0e22 - Thailand");
	           }
	          if (s.equals("ID") == true) {
		            holder.image.setImageResource(R.drawable.id);
		            holder.text.setText("Indonesia");
	           }
	          if (s.equals("DK") == true) {
		            holder.image.setImageResource(R.drawable.dk);
		            holder.text.setText("Danmark");
	           }
	          if (s.equals("NO") == true) {
		            holder.image.setImageResource(R.drawable.no);
		            holder.text.setText("Norge");
	           }
	          if (s.equals("SE") == true) {
		            holder.image.setImageResource(R.drawable.se);
		            holder.text.setText("Sverige");
	           }
	          if (s.equals("AT") == true) {
		            holder.image.setImageResource(R.drawable.at);
		            holder.text.setText("\u00d6sterreich");
	           }
	          if (s.equals("CN") == true) {
		            holder.image.setImageResource(R.drawable.cn);
		            holder.text.setText("\u4e2d\u56fd - Zh\u014dnggu\u00f3");
	           }
	          if (s.equals("BE") == true) {
		            holder.image.setImageResource(R.drawable.be);
		            holder.text.setText("Belgium");
	           }
	          if (s.equals("BR") == true) {
		            holder.image.setImageResource(R.drawable.br);
		            holder.text.setText("Brasil");
	           }
	          if (s.equals("CL") == true) {
		            holder.image.setImageResource(R.drawable.cl);
		            holder.text.setText("Chile");
	           }
	          if (s.equals("CZ") == true) {
		            holder.image.setImageResource(R.drawable.cz);
		            holder.text.setText("\u010cesk\u00e1 republika");
	           }
	          if (s.equals("MX") == true) {
		            holder.image.setImageResource(R.drawable.mx);
		            holder.text.setText("M\u00e9xico");
	           }
	          if (s.equals("PL") == true) {
		            holder.image.setImageResource(R.drawable.pl);
		            holder.text.setText("Polska");
	           }
	          if (s.equals("UA") == true) {
		            holder.image.setImageResource(R.drawable.ua);
		            holder.text.setText("\u0423\u043a\u0440\u0430\u0457\u043d\u0430");
	           }
		      

		      return rowView;
		    }
		    
		    /**
		     * Caches one row's two child views so getView can refill them without searching the
		     * layout again.
		     */
		    public class ViewHolder {
		      public TextView text;
		      public ImageView image;
		    }
		  }
	 
}
