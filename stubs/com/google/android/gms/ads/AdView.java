// Stand-in for the ad service's banner view, whose package is not served here: an empty view
// that takes the calls the app makes and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	/**
	 * This stub accepts repeat calls; the real AdView throws on a second one.
	 */
	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
	}
}
