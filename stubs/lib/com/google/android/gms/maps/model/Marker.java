// Stand-in for Google Maps' Marker: a marker kept on the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean removed;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public void remove() {
		removed = true;
	}

	/**
	 * Not in the public Marker; GoogleMap.getMarkers uses it to hide removed ones.
	 */
	public boolean isRemoved() {
		return removed;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
