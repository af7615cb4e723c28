// Stand-in for the chart library's LineData: the plain name of charting.a.m, which holds the
// members.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;

import java.util.List;

public class LineData extends m {
    public LineData(List<String> xLabels, List<? extends n> sets) {
        super(xLabels, sets);
    }
}
