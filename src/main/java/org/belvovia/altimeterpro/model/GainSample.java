package org.belvovia.altimeterpro.model;

/**
 * One altitude of a saved track, with the track's id and the timestamp.
 */
public class GainSample {
    public long trackId;
    public double altitude;
    public long timestamp;
}
