// Stand-in for Google Maps' BitmapDescriptorFactory: marker images from an asset or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromAsset(String assetName) {
		return new BitmapDescriptor(assetName, null);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(null, image);
	}
}
