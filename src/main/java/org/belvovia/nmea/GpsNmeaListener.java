package org.belvovia.nmea;

import android.location.GpsStatus;
import android.util.Log;

import java.util.StringTokenizer;

import org.belvovia.altimeterpro.model.SensorState;

public class GpsNmeaListener implements GpsStatus.NmeaListener{
    private static final String logTag = GpsNmeaListener.class.getSimpleName();

    public GpsNmeaListener() {
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "onNmeaReceived(" + timestamp + "," + nmea);
        }
        if (nmea.startsWith("$GPGGA")) {
            // skip the first 11 tokens, then read a value and its unit
            StringTokenizer tokenizer = new StringTokenizer(nmea, ",");
            // StringTokenizer drops empty fields, so only a sentence with exactly 14 non-empty
            // tokens has the geoid separation at token 12 and its unit at 13; any other count is
            // ignored.
            if ( tokenizer.countTokens() == 14) {
                for( int i = 0; i < 11; i++) {
                    tokenizer.nextToken();
                }
                String separation = tokenizer.nextToken();
                String metric = tokenizer.nextToken();
                // Only metres are stored; an unparsable value is logged and geoidSeparation keeps its
                // previous value.
                if ("M".equals(metric)) {
                    try{
                        double parsedSeparation = Double.parseDouble(separation);
                        SensorState.getInstance().geoidSeparation = parsedSeparation;
                    } catch(NumberFormatException nb){
                        Log.e(logTag, nb.toString());
                    }
                }
            }
        }
    }
}
