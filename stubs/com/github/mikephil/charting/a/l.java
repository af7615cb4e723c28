// Stand-in for the chart library's entry (obfuscated name): one point, a value at an x index.
package com.github.mikephil.charting.a;

public class l {
    private final float value;
    private final int xIndex;

    public l(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    /** The point's value. */
    public float a() {
        return value;
    }

    /** The point's x index, the position of its label in the chart data's x labels. */
    public int f() {
        return xIndex;
    }
}
