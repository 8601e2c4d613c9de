/*
 * Holds one named map point: description, latitude, longitude and icon URL.
 */
package pt.aldalor.circuitointernacionalvilareal2014.routemaps;

public class Point {
	String mName;
	String mDescription;
	double mLatitude;
	double mLongitude;
	String mIconUrl;
}
