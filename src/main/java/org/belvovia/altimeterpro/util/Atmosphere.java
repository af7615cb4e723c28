/*
 * Converts between pressure and altitude with the barometric formula, using a lapse rate of 0.0065
 * per meter and a Celsius temperature turned into kelvin. Mode 2 means the altitude is in feet.
 * The two exponents are reciprocals, so the methods invert each other.
 */
package org.belvovia.altimeterpro.util;

public class Atmosphere {
    private static final double L = 0.0065;
    private static final String TAG = Atmosphere.class.getSimpleName();

    public Atmosphere() {
    }

    public static double altitudeToPressure(double altitude, double atmosphericPressure, double temperature, int mode) {
        if (mode == 2) {
            altitude = UnitConverter.toMeters(altitude);
        }
        return atmosphericPressure / Math.pow(1.0 - altitude / ((temperature + 273.15) / L), 5.255781292873008);
    }

    public static double pressureToAltitude(double pressure, double atmosphericPressure, double temperature, int mode) {
        double da;
        da = (1 - (Math.pow((pressure / atmosphericPressure), 0.19026666907849246))) * ((temperature + 273.15 ) / L );
        if (mode != 2) {
            return da;
        }
        return UnitConverter.toFeet(da);
    }
}
