package org.belvovia.altimeterpro.model;

/**
 * One gain value with its database row id and timestamp.
 */
public class GainSample {
    public long rowId;
    public double gain;
    public long timestamp;
}
