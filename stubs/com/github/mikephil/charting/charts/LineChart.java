// Stand-in for the chart library's LineChart: a view that draws line data with labels, legend,
// an optional touch marker, and saves itself as a JPEG under DCIM.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.a.l;
import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.e.f;
import com.github.mikephil.charting.utils.Labels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LineChart extends View {
    private static final String TAG = "LineChart";
    private static final int Y_LABEL_COUNT = 5;

    private volatile m data;
    private String noDataText = "No chart data available.";
    private String description = "";
    private boolean drawGridBackground = true;
    private int gridColor = Color.LTGRAY;
    private boolean startAtZero = true;
    private boolean highlightEnabled = true;
    private int borderColor = Color.BLACK;
    private boolean drawBorder;
    private boolean drawYValues = true;
    private f marker;
    private final Labels legend = new Labels();
    private final Labels xLabels = new Labels();
    private final Labels yLabels = new Labels();

    private l highlighted;
    private int highlightedSet;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float yMin;
    private float yMax;
    private float xSpan;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public void setData(m data) {
        this.data = data;
        highlighted = null;
    }

    public m getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** With this set the y axis starts at zero, else at the smallest value. */
    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
        postInvalidate();
    }

    /** The chart does not zoom, so only false (what the app asks for) is supported. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
        if (!enabled) {
            highlighted = null;
        }
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setDrawBorder(boolean enabled) {
        drawBorder = enabled;
    }

    /** Sets whether each point's value is written above it. */
    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setMarkerView(f marker) {
        this.marker = marker;
    }

    public Labels getLegend() {
        return legend;
    }

    public Labels getXLabels() {
        return xLabels;
    }

    public Labels getYLabels() {
        return yLabels;
    }

    /**
     * Draws the chart into a bitmap and writes it as a JPEG of the given quality to
     * DCIM/fileName on external storage. Returns whether the file was written.
     */
    public boolean a(String fileName, int quality) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE); // a JPEG has no transparency
        draw(canvas);
        // The library's save to the gallery also adds the image to the media store; this stub only
        // writes the file.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "saving " + fileName + " failed", e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    private boolean hasEntries(m chartData) {
        if (chartData != null) {
            for (n set : chartData.getDataSets()) {
                if (!set.getEntries().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private String formatValue(float value) {
        return String.format("%.1f", value);
    }

    /** Works out the plot area and the ranges of both axes for the data. */
    private void measureContent(m chartData) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int lastIndex = chartData.i().size() - 1;
        for (n set : chartData.getDataSets()) {
            for (l entry : set.getEntries()) {
                min = Math.min(min, entry.a());
                max = Math.max(max, entry.a());
                lastIndex = Math.max(lastIndex, entry.f());
            }
        }
        if (startAtZero) {
            min = Math.min(min, 0f);
            max = Math.max(max, 0f);
        }
        if (max - min < 1e-6f) {
            min -= 1f;
            max += 1f;
        }
        yMin = min;
        yMax = max;
        xSpan = Math.max(lastIndex, 1);

        float pad = dp(8);
        float textHeight = paint.getFontSpacing();
        float labelWidth = Math.max(paint.measureText(formatValue(yMin)),
                paint.measureText(formatValue(yMax)));
        content.set(pad + labelWidth + dp(4), pad + textHeight / 2,
                getWidth() - pad, getHeight() - pad - 2 * textHeight - dp(4));
    }

    private float xPixel(int xIndex) {
        return content.left + content.width() * xIndex / xSpan;
    }

    private float yPixel(float value) {
        return content.bottom - content.height() * (value - yMin) / (yMax - yMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m chartData = data;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        if (!hasEntries(chartData)) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f,
                    getHeight() / 2f, paint);
            return;
        }
        measureContent(chartData);
        float textHeight = paint.getFontSpacing();

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        // y labels with a grid line at each
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(1f);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            float y = yPixel(value);
            paint.setColor(gridColor);
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setColor(yLabels.getTextColor());
            canvas.drawText(formatValue(value), content.left - dp(4), y + textHeight / 3, paint);
        }

        // x labels, as many as fit side by side
        List<String> labels = chartData.i();
        paint.setColor(xLabels.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (!labels.isEmpty()) {
            float labelWidth = paint.measureText(labels.get(0)) + dp(12);
            int fit = Math.max(1, (int) (content.width() / labelWidth));
            int step = Math.max(1, (int) Math.ceil(labels.size() / (double) fit));
            for (int i = 0; i < labels.size(); i += step) {
                canvas.drawText(labels.get(i), xPixel(i), content.bottom + textHeight, paint);
            }
        }

        // lines, fill, circles and values
        List<n> sets = chartData.getDataSets();
        for (n set : sets) {
            List<l> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                l entry = entries.get(i);
                if (i == 0) {
                    line.moveTo(xPixel(entry.f()), yPixel(entry.a()));
                } else {
                    line.lineTo(xPixel(entry.f()), yPixel(entry.a()));
                }
            }
            if (set.isDrawFill()) {
                Path fill = new Path(line);
                float base = yPixel(Math.max(yMin, Math.min(yMax, 0f)));
                fill.lineTo(xPixel(entries.get(entries.size() - 1).f()), base);
                fill.lineTo(xPixel(entries.get(0).f()), base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getLineColor());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (l entry : entries) {
                float x = xPixel(entry.f());
                float y = yPixel(entry.a());
                if (set.isDrawCircles()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, dp(3), paint);
                }
                if (drawYValues) {
                    paint.setColor(yLabels.getTextColor());
                    canvas.drawText(formatValue(entry.a()), x, y - dp(5), paint);
                }
            }
        }

        if (drawBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(borderColor);
            canvas.drawRect(content, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // legend: a square in each set's colour and its label, along the bottom
        float x = content.left;
        float baseline = getHeight() - dp(8);
        paint.setTextAlign(Paint.Align.LEFT);
        for (n set : sets) {
            float box = textHeight * 0.7f;
            paint.setColor(set.getLineColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + dp(4);
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + dp(12);
        }
        if (description != null && !description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(legend.getTextColor());
            canvas.drawText(description, getWidth() - dp(8), baseline, paint);
        }

        l point = highlighted;
        if (point != null && highlightedSet < sets.size()) {
            float px = xPixel(point.f());
            float py = yPixel(point.a());
            paint.setStrokeWidth(dp(1));
            paint.setColor(sets.get(highlightedSet).getHighlightColor());
            canvas.drawLine(px, content.top, px, content.bottom, paint);
            canvas.drawLine(content.left, py, content.right, py, paint);
            if (marker != null) {
                marker.a(point, highlightedSet);
                marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
                marker.a(canvas, px, py);
            }
        }
    }

    /** With highlighting on, a touch picks the entry nearest to it and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m chartData = data;
        if (!highlightEnabled || !hasEntries(chartData)) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            measureContent(chartData);
            List<n> sets = chartData.getDataSets();
            float best = Float.MAX_VALUE;
            for (int s = 0; s < sets.size(); s++) {
                for (l entry : sets.get(s).getEntries()) {
                    float dx = xPixel(entry.f()) - event.getX();
                    float dy = yPixel(entry.a()) - event.getY();
                    float distance = dx * dx + dy * dy;
                    if (distance < best) {
                        best = distance;
                        highlighted = entry;
                        highlightedSet = s;
                    }
                }
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
