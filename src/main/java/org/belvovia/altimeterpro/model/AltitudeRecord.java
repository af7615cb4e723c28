/*
 * Holds one altitude reading with its row id and timestamp.
 */
package org.belvovia.altimeterpro.model;

public class AltitudeRecord {
    public long rowId;
    public double altitude;
    public long timestamp;
}
