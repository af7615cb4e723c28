/*
 * Feeds single NMEA sentences to GpsNmeaListener and reads the geoid separation it leaves in the
 * SensorState singleton. offsetAfter first sets that field to 12.5. A different result therefore
 * proves the sentence was taken, and 12.5 proves it was ignored.
 */
package org.belvovia.nmea;

import static org.junit.Assert.assertEquals;

import org.belvovia.altimeterpro.model.SensorState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The geoid offset that GPS altitude rests on, read from GGA sentences. */
@RunWith(RobolectricTestRunner.class)
public class GpsNmeaListenerTest {

    private final GpsNmeaListener listener = new GpsNmeaListener();

    private double offsetAfter(String sentence) {
        SensorState.getInstance().geoidSeparation = 12.5;
        listener.onNmeaReceived(0, sentence);
        return SensorState.getInstance().geoidSeparation;
    }

    @Test
    public void geoidSeparationInMetresIsKept() {
        // 46.9 is the field after the altitude, and it is kept because its unit is M.
        assertEquals(46.9, offsetAfter("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"), 0);
    }

    @Test
    public void otherUnitsUnparsableValuesAndOtherLengthsAreIgnored() {
        // Unit F instead of M, and the unparsable 4x.9, both leave the earlier 12.5.
        assertEquals(12.5, offsetAfter("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,F,,*47"), 0);
        assertEquals(12.5, offsetAfter("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,4x.9,M,,*47"), 0);
        // a DGPS age and station make 15 tokens
        assertEquals(12.5, offsetAfter("$GPGGA,123519,4807.038,N,01131.000,E,2,08,0.9,545.4,M,46.9,M,1.0,0001*47"), 0);
        // An RMC sentence leaves the value unchanged even though it contains a 46.9,M pair.
        assertEquals(12.5, offsetAfter("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W,M,46.9,M*6A"), 0);
    }
}
