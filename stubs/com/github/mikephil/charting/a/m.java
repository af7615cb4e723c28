// Stand-in for the chart library's line data (obfuscated name): the x labels and the data sets.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

public class m {
    private final List<String> xLabels;
    private final List<n> sets;

    public m(List<String> xLabels, List<? extends n> sets) {
        this.xLabels = xLabels == null ? new ArrayList<String>() : new ArrayList<String>(xLabels);
        this.sets = sets == null ? new ArrayList<n>() : new ArrayList<n>(sets);
    }

    /** The x labels; an entry's x index is its position here. */
    public List<String> i() {
        return xLabels;
    }

    public List<n> getDataSets() {
        return sets;
    }
}
