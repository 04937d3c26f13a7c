// Stand-in for the Google Mobile Ads banner view, which can't be had here: it loads no ad
// and shows a plain placeholder banner of the requested size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(90, 90, 160));
	}

	/** No ad network is reached, so the unit id is not kept. */
	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * A second size is accepted here, whereas the real AdView throws IllegalStateException once a
	 * size is set.
	 */
	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth(Math.round(adSize.width * density));
		setMinimumHeight(Math.round(adSize.height * density));
	}

	/** No ad network is reached: the placeholder stays as it is. */
	public void loadAd(AdRequest request) {
	}

	/** Nothing was loaded, so there is nothing to release. */
	public void destroy() {
	}
}
