// Stand-in for the chart library's legend and axis label settings: the text colour the chart
// draws them in.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class Labels {
    private int textColor = Color.BLACK;

    /** Sets the text colour. */
    public void a(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
