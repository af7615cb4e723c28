/*
 * Truncates to a number of decimals using floor: round(2.789, 2) gives 2.78, and round(-1.231, 2)
 * gives -1.24.
 */
package org.belvovia.altimeterpro.util;

public class MathUtils {
    public static double round(double d, int precision) {
        int pow;
        pow = (int) Math.pow(10, precision);
        return (Math.floor(d * pow)) / pow;
    }

    public static float round(float d, int precision) {
        int pow;
        pow = (int) Math.pow(10, precision);
        return (float) (Math.floor(d * pow)) / pow;
    }

}
