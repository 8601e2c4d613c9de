// Stand-in for Google Maps' Polygon: a polygon kept on the stand-in GoogleMap, with its points,
// colours and visibility.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon {
	private final List<LatLng> points;
	private final int fillColor;
	private final int strokeColor;
	private final float strokeWidth;
	private boolean visible = true;

	/** Made by GoogleMap.addPolygon. */
	public Polygon(PolygonOptions options) {
		points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		fillColor = options.getFillColor();
		strokeColor = options.getStrokeColor();
		strokeWidth = options.getStrokeWidth();
	}

	/**
	 * Only visibility can change here; the public Polygon also has remove and setters for points
	 * and colours.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
