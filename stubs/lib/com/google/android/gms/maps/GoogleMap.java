// Stand-in for Google Maps' GoogleMap: renders nothing, keeps what is drawn on it (markers,
// polygons, camera, map type) for a screen or a test to read, and, while my-location is on, tells
// the my-location listener the phone's location (last known GPS/network fix, then updates).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private View view;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private CameraUpdate lastCameraUpdate;
	private boolean myLocationEnabled;
	private boolean listening;
	private Location myLocation;
	private OnCameraChangeListener cameraChangeListener;
	private OnMyLocationChangeListener myLocationChangeListener;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			tellMyLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	/** Removes every marker and polygon. */
	public void clear() {
		for (Marker marker : markers)
			marker.remove();
		markers.clear();
		polygons.clear();
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void animateCamera(CameraUpdate update) {
		// The public GoogleMap throws IllegalStateException for a bounds update before the map has
		// a size; here a view that has not been laid out counts as 256 by 256 pixels.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : 256;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : 256;
		lastCameraUpdate = update;
		// Unlike the real map, the camera jumps at once instead of animating, yet the listener
		// still hears of it only on a later main-loop turn.
		cameraPosition = update.resolve(width, height);
		final OnCameraChangeListener listener = cameraChangeListener;
		final CameraPosition position = cameraPosition;
		if (listener != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCameraChange(position);
				}
			});
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Not in the public GoogleMap, like getMarkers and getPolygons: it lets a test read what was
	 * drawn.
	 */
	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}

	/** The markers on the map, in the order added, without removed ones. */
	public List<Marker> getMarkers() {
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker marker : markers)
			if (!marker.isRemoved())
				shown.add(marker);
		return shown;
	}

	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			startLocationUpdates();
			if (myLocationChangeListener != null)
				tellLastKnownLocation();
		} else {
			stopLocationUpdates();
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
		if (myLocationEnabled && listener != null)
			tellLastKnownLocation();
	}

	void attachView(View view) {
		this.view = view;
		if (myLocationEnabled)
			startLocationUpdates();
	}

	void detachView() {
		view = null;
		stopLocationUpdates();
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void tellLastKnownLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = locationManager().getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (RuntimeException e) {
				/* provider missing or location not permitted */
			}
		}
		final Location location = best;
		if (location != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					tellMyLocation(location);
				}
			});
	}

	private void tellMyLocation(Location location) {
		if (!myLocationEnabled)
			return;
		myLocation = location;
		if (myLocationChangeListener != null)
			myLocationChangeListener.onMyLocationChange(location);
	}

	private void startLocationUpdates() {
		if (listening)
			return;
		for (String provider : PROVIDERS) {
			try {
				locationManager().requestLocationUpdates(provider, 1000, 0, locationListener,
						Looper.getMainLooper());
				listening = true;
			} catch (RuntimeException e) {
				/* provider missing or location not permitted */
			}
		}
	}

	private void stopLocationUpdates() {
		if (listening)
			locationManager().removeUpdates(locationListener);
		listening = false;
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}
}
