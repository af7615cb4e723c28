// Stand-in for the chart library's LineDataSet: the plain name of charting.a.n, which holds the
// members.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.l;
import com.github.mikephil.charting.a.n;

import java.util.List;

public class LineDataSet extends n {
    public LineDataSet(List<? extends l> entries, String label) {
        super(entries, label);
    }
}
