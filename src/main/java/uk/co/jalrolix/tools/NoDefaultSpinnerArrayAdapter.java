package uk.co.jalrolix.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An array adapter class for Spinner whose first item is hidden, so that a
 * selection is acceptable but nothing is displayed as default.
 * */
public class NoDefaultSpinnerArrayAdapter extends ArrayAdapter<String> {

	/** As 2 parameter in the constructor */
	private final int ViewResourceId;
	/** As 1 parameter in the constructor */
	private final Context context;
	/** As 3 parameter in the constructor */
	private final String[] values;
	/** String preselection */
	private String highlighted;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            an android Context or Activity
	 * @param ViewRes
	 *            the xml resource aiming at specifying the layout of the items
	 *            in the list.
	 * @param values
	 *            the array of String values that have to be in list. They are
	 *            preselectable.
	 */
	public NoDefaultSpinnerArrayAdapter(Context context, int ViewRes,
			String[] values) {
		super(context, ViewRes, values);
		ViewResourceId = ViewRes;
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// we need an inflater to render the item layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated fresh on every call and is the view that gets returned. The layout
		// root must be a TextView, because fillItemView casts it.
		View rowView = inflater.inflate(ViewResourceId, parent, false);
		// With null values, an empty row from the layout is returned.
		if (values != null) {
			String item = values[position];
			if (convertView == null) {
				convertView = inflater.inflate(ViewResourceId, null);
			}
			// A null item leaves the inflated row unfilled.
			if (item != null) {
				// My layout has only one TextView
				fillItemView(position, convertView, rowView);
			}
		}

		return rowView;
	}

	/**
	 * Shows the elements in the spinner
	 * 
	 * @param position
	 *            an int - the position of the item in the spinner
	 * @param convertView
	 *            an Android View - the View to set the properties on
	 * @param rowView
	 *            an android View - the resourcefile properties
	 */
	private void fillItemView(int position, View convertView, View rowView) {
		// The first item stays selectable but is shrunk to zero height, so nothing shows as a
		// default. Every other position shows its string from values.
		if (position == 0) {
			TextView tv = ((TextView) rowView);
			ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
			layoutParams.height = 0;
		} else {
			TextView tv = (TextView) rowView;
			tv.setText(values[position]);
		}
	}
}
