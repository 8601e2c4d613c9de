// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with, kept as the asset
// name or the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final String assetName;
	private final Bitmap bitmap;

	BitmapDescriptor(String assetName, Bitmap bitmap) {
		this.assetName = assetName;
		this.bitmap = bitmap;
	}

	/**
	 * Not in the public class, whose image stays hidden.
	 */
	public String getAssetName() {
		return assetName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
