// Stand-in for Google Mobile Ads' AdView: a layout view that stays empty until loadAd, which
// shows a plain placeholder banner ("Publicidade" on a coloured bar). Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs no ad size or ad unit ID set first, unlike the SDK's loadAd.
	 */
	public void loadAd(AdRequest request) {
		setText("Publicidade");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF607D8B);
		setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setVisibility(View.VISIBLE);
	}
}
