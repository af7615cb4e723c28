/*
 * Describes a named geographic point and orders waypoints by their distance from one shared
 * reference position. compareTo delegates to compareByDistance, which measures both points from
 * the static refLatitude/refLongitude, so those must be set before sorting. distanceFromCurrent
 * measures from the location held in SensorState instead.
 */
package org.belvovia.altimeterpro.model;

import android.location.Location;

/**
 * A geographic position with a name and an index.
 */
public class Waypoint implements Comparable {
    /**
     * Static and shared by every instance. Changing them changes the order compareTo gives, so a
     * list sorted earlier is no longer in order.
     */
    public static double refLatitude;
    public static double refLongitude;

    private int index;
    private String name;
    private String description;
    private double latitude;
    private double longitude;

    /**
     * Negative when this waypoint is nearer the reference than the other, zero when equally far,
     * positive when farther. For example, 120 m against 300 m gives a negative result.
     */
    public int compareByDistance(final Waypoint waypoint) {
        final float[] otherDistance, ownDistance;

        otherDistance = new float[2];
        ownDistance = new float[2];

        Location.distanceBetween(refLatitude, refLongitude, waypoint.getLatitude(), waypoint.getLongitude(), otherDistance);
        Location.distanceBetween(refLatitude, refLongitude, getLatitude(), getLongitude(), ownDistance);

        return Float.valueOf(ownDistance[0]).compareTo(Float.valueOf(otherDistance[0]));
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Distance in meters to the last known location. It returns 0 when SensorState has no
     * location, so 0 also stands for an unknown distance.
     */
    public float distanceFromCurrent() {
        float[] distance;
        Location location;

        distance = new float[1];
        location = SensorState.getInstance().location;

        if(location != null) {
            Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        }

        return distance[0];
    }

    public String toString() {
        return name;
    }

    /**
     * Casts its argument, so comparing with anything other than a Waypoint throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByDistance((Waypoint) another);
    }
}
