// Stand-in for the chart library's line data set (obfuscated name): entries, a label and how the
// line is drawn.
package com.github.mikephil.charting.a;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class n {
    private final List<l> entries;
    private final String label;
    private int lineColor = Color.BLACK;
    private int circleColor = Color.BLACK;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private int fillColor = Color.GRAY;
    private boolean drawFill;
    private int highlightColor = Color.DKGRAY;

    public n(List<? extends l> entries, String label) {
        this.entries = entries == null ? new ArrayList<l>() : new ArrayList<l>(entries);
        this.label = label;
    }

    /** Sets the line colour. */
    public void d(int color) {
        lineColor = color;
    }

    /** Sets the colour of the circles at the points. */
    public void g(int color) {
        circleColor = color;
    }

    /** Sets the line width in dp. */
    public void a(float width) {
        lineWidth = width;
    }

    /** Sets whether a circle is drawn at each point. */
    public void a(boolean enabled) {
        drawCircles = enabled;
    }

    /** Sets the colour of the area under the line. */
    public void h(int color) {
        fillColor = color;
    }

    /** Sets whether the area under the line is filled. */
    public void b(boolean enabled) {
        drawFill = enabled;
    }

    /** Sets the colour of the lines through a touched point. */
    public void a(int color) {
        highlightColor = color;
    }

    public List<l> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isDrawFill() {
        return drawFill;
    }

    public int getHighlightColor() {
        return highlightColor;
    }
}
