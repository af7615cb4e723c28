/*
 * Holds one track's totals, time range, altitude extremes, id and name as plain public fields.
 */
package org.belvovia.altimeterpro.model;

public class TrackSummary {
    public double totalGain;
    public double totalLoss;
    public long id;
    public long startTime;
    public long endTime;
    public double minAltitude;
    public double maxAltitude;
    public String name;
}
