/*
 * Holds a route's name, description, colour, width, coordinate rows and points; both arrays start
 * empty, not null.
 */
package pt.aldalor.circuitointernacionalvilareal2014.routemaps;

public class Road {
	public String mName;
	public String mDescription;
	public int mColor;
	public int mWidth;

	public double[][] mRoute = new double[0][];
	public Point[] mPoints = new Point[0];
}
