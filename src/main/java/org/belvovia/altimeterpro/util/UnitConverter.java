package org.belvovia.altimeterpro.util;

/**
 * toHectopascals and toInchesOfMercury use reciprocal factors, so converting there and back
 * returns the start value to within rounding.
 */
public class UnitConverter {

    /**
     * Converts a measure in meters to its equivalent in feets.
     *
     * @param value the value in meters
     * @return the equivalent measure in feet
     */
    public static double toFeet(double value) {
        // A foot is 0.3048 meters (by definition)
        return 1/0.3048 * value;
    }

    /**
     * Converts a measure in feets to its equivalent in meters.
     *
     * @param value the value in feet
     * @return the equivalent value in meters
     */
    public static double toMeters(double value) {
        // A foot is 0.3048 meters (by definition)
        return 0.3048 * value;
    }

    /**
     * Converts a measure in meters to its equivalent in international nautical miles.
     *
     * @param value the value in meters
     * @return the equivalent value in international nautical miles
     */
    public static double toNauticalMiles(double value) {
        // An international nautical mile is 1852 meters (by definition)
        return 1/1852.0 * value;
    }

    /**
     * Converts a measure in meters to its equivalent in miles.
     *
     * @param value the value in meters
     * @return the equivalent value in miles
     */
    public static double toMiles(double value) {
        // A mile is about 1.609344 km
        return 1/1609.344 * value;
    }

    /**
     * Converts a value in inches of mercury to its equivalent in millibars (or hPa).
     *
     * @param value the value in inches of mercury
     * @return the equivalent value in millibars (or hPa)
     */
    public static double toHectopascals(double value) {
        // 1 inch of mercury is about 33.8639 hPa
        return 33.8639 * value;
    }

    /**
     * Converts a value in millibars (or hPa) to its equivalent in inches of mercury.
     *
     * @param value the value in millibars (or hPa)
     * @return the equivalent value in inches of mercury
     */
    public static double toInchesOfMercury(double value) {
        // 1 hPa is about 0.02953 inch of mercury
        return 0.029529971444517612 * value;
    }

    /**
     * Fahrenheit to Celsius: 59 °F gives 15 °C.
     */
    public static double toCelsius(double value)
    {
        return (value-32)/1.8;
    }

    /**
     * Celsius to Fahrenheit, the inverse of toCelsius: 15 °C gives 59 °F.
     */
    public static double toFahrenheit(double value)
    {
        return value*1.8+32;
    }
}
