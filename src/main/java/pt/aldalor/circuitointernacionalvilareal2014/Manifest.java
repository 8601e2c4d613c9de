/*
 * Holds the app's custom permission names, for push messages and maps, as string constants.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pt.aldalor.circuitointernacionalvilareal2014.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pt.aldalor.circuitointernacionalvilareal2014.permission.MAPS_RECEIVE";
    }
}
