// Stand-in for the chart library's Entry: the plain name of charting.a.l, which holds the members.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.l;

public class Entry extends l {
    public Entry(float value, int xIndex) {
        super(value, xIndex);
    }
}
