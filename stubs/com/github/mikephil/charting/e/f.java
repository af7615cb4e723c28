// Stand-in for the chart library's marker view (obfuscated name): a layout the chart draws at a
// touched point after handing it the point.
package com.github.mikephil.charting.e;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.mikephil.charting.a.l;

public abstract class f extends FrameLayout {

    public f(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Draws the marker with its top left corner at the point plus the offsets. */
    public void a(Canvas canvas, float x, float y) {
        canvas.save();
        canvas.translate(x + getXOffset(), y + getYOffset());
        draw(canvas);
        canvas.restore();
    }

    /** Shows the touched entry of the data set at dataSetIndex. */
    public abstract void a(l entry, int dataSetIndex);

    public abstract float getXOffset();

    public abstract float getYOffset();
}
