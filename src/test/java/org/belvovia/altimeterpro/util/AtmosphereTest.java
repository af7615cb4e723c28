/*
 * Checks Atmosphere's two conversions against the standard atmosphere. The third argument is the
 * temperature in degrees Celsius, and the last picks the unit: 1 for metres, 2 for feet, as 1000 m
 * is about 3280.8 ft. Equal pressures give altitude 0.
 */
package org.belvovia.altimeterpro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Atmosphere both ways, against the standard atmosphere's table (1000 m: 898.75 hPa). */
public class AtmosphereTest {

    @Test
    public void pressureGivesAltitude() {
        assertEquals(1000, Atmosphere.pressureToAltitude(898.75, 1013.25, 15, 1), 0.5);
        assertEquals(3280.8, Atmosphere.pressureToAltitude(898.75, 1013.25, 15, 2), 1.5);
        assertEquals(0, Atmosphere.pressureToAltitude(1020, 1020, 15, 1), 1e-9);
        // the height scales with the absolute temperature
        assertEquals(1000 * 303.15 / 288.15, Atmosphere.pressureToAltitude(898.75, 1013.25, 30, 1), 0.5);
    }

    @Test
    public void altitudeGivesReferencePressure() {
        assertEquals(1013.25, Atmosphere.altitudeToPressure(1000, 898.75, 15, 1), 0.05);
        assertEquals(1013.25, Atmosphere.altitudeToPressure(3280.84, 898.75, 15, 2), 0.05);
        double altitude = Atmosphere.pressureToAltitude(950, 1005, -10, 1);
        // The round trip at -10 °C within 1e-6 shows that the two methods invert each other
        // exactly, not only at 15 °C.
        assertEquals(1005, Atmosphere.altitudeToPressure(altitude, 950, -10, 1), 1e-6);
    }
}
