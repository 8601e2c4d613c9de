// Stand-in for Google Maps' CameraUpdate: a camera move to fit a LatLngBounds with padding, turned
// into a CameraPosition (the bounds' centre and the largest zoom that fits the map view).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private static final float MAX_ZOOM = 21f;

	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	/** Web Mercator: the world is 256 * 2^zoom pixels wide at a given zoom. */
	CameraPosition resolve(int width, int height) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		double lngSpan = ne.longitude - sw.longitude;
		if (lngSpan < 0)
			lngSpan += 360;
		double centerLng = sw.longitude + lngSpan / 2;
		if (centerLng > 180)
			centerLng -= 360;
		double ySw = mercatorY(sw.latitude), yNe = mercatorY(ne.latitude);
		double centerLat = Math.toDegrees(Math.atan(Math.sinh((ySw + yNe) / 2)));
		double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
		double lngFraction = lngSpan / 360, latFraction = (yNe - ySw) / (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (lngFraction > 0)
			zoom = Math.min(zoom, log2(w / (256 * lngFraction)));
		if (latFraction > 0)
			zoom = Math.min(zoom, log2(h / (256 * latFraction)));
		return new CameraPosition(new LatLng(centerLat, centerLng), (float) Math.max(0, zoom));
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	@Override
	public String toString() {
		return "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}";
	}
}
