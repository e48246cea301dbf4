/*
 * Draws a live trend chart of sampled readings, with generator voltage on a left scale and current
 * and power sharing a right scale. setSamples, setSeriesVisibility and setDarkTheme store state
 * and call invalidate, and onDraw rebuilds the whole chart from that state. onTouchEvent turns the
 * finger's x position into a sample index, stores it in touchedIdx and reports it to the listener.
 * onDraw then reads touchedIdx to draw a crosshair. Both methods use the same 36 dp side padding,
 * so touched and drawn positions line up.
 */
package com.bravadex.solarmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Voltage / current / power live trend chart.
 *
 * Left Y-axis shows Gen Voltage (V), right Y-axis shows Current (mA) and
 * Power (mW) using a shared dynamic scale.
 */
public class SolarChartView extends View {

    /**
     * Called with the sample nearest the finger each time the touched index changes, and with null
     * when the finger lifts or the gesture is cancelled.
     */
    public interface OnTouchSampleListener {
        void onSampleTouched(SolarApiClient.HistPoint sample);
    }

    /**
     * Pixels per dp. It scales every padding, stroke width, text size and dot radius.
     */
    private final float density;
    private final List<SolarApiClient.HistPoint> samples = new ArrayList<>();
    private boolean showV = true, showI = true, showP = true;
    private boolean darkTheme = true;
    /**
     * Index into samples of the touched point, or -1 when nothing is touched. In that case onDraw
     * marks the newest sample instead.
     */
    private int touchedIdx = -1;
    private OnTouchSampleListener touchListener;

    /**
     * Paints and paths are created once and only recoloured during drawing, so onDraw allocates no
     * Paint or Path objects.
     */
    private final Paint gridPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * linePath is rebuilt for each series in turn. fillPath copies it to close the area under the
     * curve.
     */
    private final Path linePath = new Path();
    private final Path fillPath = new Path();

    public SolarChartView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0.9f * density);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{4f * density, 4f * density}, 0));

        textPaint.setTextSize(9.5f * density);
        textPaint.setTypeface(Typeface.MONOSPACE);

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(5.5f * density);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2.2f * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint.setStyle(Paint.Style.FILL);

        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(1.1f * density);
        crossPaint.setPathEffect(new DashPathEffect(new float[]{3f * density, 3f * density}, 0));

        dotPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.6f * density);
    }

    public void setOnTouchSampleListener(OnTouchSampleListener l) {
        touchListener = l;
    }

    public void setDarkTheme(boolean dark) {
        darkTheme = dark;
        invalidate();
    }

    public void setSeriesVisibility(boolean v, boolean i, boolean p) {
        showV = v; showI = i; showP = p;
        invalidate();
    }

    /**
     * Copies the entries into samples, so later changes to the caller's list have no effect until
     * the next call; null empties the chart. A touched index past the new end is dropped, so
     * onDraw and onTouchEvent never read outside the list.
     */
    public void setSamples(List<SolarApiClient.HistPoint> s) {
        samples.clear();
        if (s != null) samples.addAll(s);
        if (touchedIdx >= samples.size()) touchedIdx = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // DOWN and MOVE both select a sample, so dragging scrubs across the chart.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (samples.size() >= 2) {
                // These values must match the side padding in onDraw, or the chosen index would
                // not sit under the finger.
                float pL = 36f * density;
                float pR = 36f * density;
                float cw = getWidth() - pL - pR;
                if (cw > 10) {
                    // The offset becomes a fraction of the plot width, clamped so a touch in the
                    // padding picks the first or last sample. For example, with 5 samples, cw 300
                    // px and a touch 180 px right of pL, ratio is 0.6 and idx is round(2.4) = 2.
                    float ratio = Math.max(0f, Math.min(1f, (event.getX() - pL) / cw));
                    int idx = Math.round(ratio * (samples.size() - 1));
                    // The listener call and the redraw happen only when the index changes, not on
                    // every move event.
                    if (idx != touchedIdx) {
                        touchedIdx = idx;
                        if (touchListener != null) touchListener.onSampleTouched(samples.get(touchedIdx));
                        invalidate();
                    }
                }
            }
            // Keeps a scrolling parent from taking over the gesture during a drag. Returning true
            // keeps MOVE events coming.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Releasing clears the selection, sends null to the listener and lets the parent
            // intercept again.
            touchedIdx = -1;
            if (touchListener != null) touchListener.onSampleTouched(null);
            getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float pL = 36f * density;
        float pR = 36f * density;
        float pT = 10f * density;
        float pB = 14f * density;
        float cw = w - pL - pR;
        float ch = h - pT - pB;
        // A view too small to hold a plot area draws nothing.
        if (cw <= 10 || ch <= 10) return;

        // These are the minimum scales. Readings only ever raise them.
        float maxVolt = 6.0f; // V
        float maxAmp = 20.0f; // mA / mW

        // Any sample above 6 V sets the voltage scale to ceil(genV + 0.5), so 7.2 V gives 8 V and
        // 7.6 V gives 9 V; this happens even while the voltage series is hidden. Current and power
        // share maxAmp, and only visible series raise it.
        for (SolarApiClient.HistPoint s : samples) {
            if (s.genV > maxVolt) maxVolt = (float)Math.ceil(s.genV + 0.5f);
            if (showI && s.curMa > maxAmp) maxAmp = s.curMa;
            if (showP && s.powMw > maxAmp) maxAmp = s.powMw;
        }
        float fullAmp;
        // Rounds maxAmp up to the next step of 10, 20, 50, 100, 200 or 500, and past that to a
        // multiple of 200. For example, 130 gives 200 and 730 gives 200 * ceil(3.65) = 800.
        if (maxAmp <= 10.0f) {
            fullAmp = 10.0f;
        } else if (maxAmp <= 20.0f) {
            fullAmp = 20.0f;
        } else if (maxAmp <= 50.0f) {
            fullAmp = 50.0f;
        } else if (maxAmp <= 100.0f) {
            fullAmp = 100.0f;
        } else if (maxAmp <= 200.0f) {
            fullAmp = 200.0f;
        } else if (maxAmp <= 500.0f) {
            fullAmp = 500.0f;
        } else {
            fullAmp = 200.0f * (float)Math.ceil(maxAmp / 200.0f);
        }

        // ── grid + left/right axis ticks ─────────────────────────────────
        int gridCol = darkTheme ? Color.argb(38, 226, 232, 240) : Color.parseColor("#CBD5E1");
        gridPaint.setColor(gridCol);
        int vCol = Color.argb(215, 251, 191, 36);   // #FBBF24
        int aCol = Color.argb(215, 56, 189, 248);   // #38BDF8
        // Draws five gridlines from top (i = 0) to bottom (i = 4). Each label is the scale times
        // (4 - i) / 4, so a 6 V scale reads 6.0, 4.5, 3.0, 1.5, 0.0 down the left, and a 200 scale
        // reads 200, 150, 100, 50, 0 down the right.
        for (int i = 0; i <= 4; i++) {
            float y = pT + i * ch / 4f;
            canvas.drawLine(pL, y, pL + cw, y, gridPaint);
            textPaint.setColor(vCol);
            String vStr = String.format(Locale.US, "%.1fV", maxVolt * (4 - i) / 4f);
            canvas.drawText(vStr, 2f * density, y + 3.2f * density, textPaint);
            textPaint.setColor(aCol);
            String aStr = String.valueOf(Math.round(fullAmp * (4 - i) / 4f));
            canvas.drawText(aStr, pL + cw + 5f * density, y + 3.2f * density, textPaint);
        }

        // The grid and labels still draw with fewer than two samples. A centred placeholder
        // message takes the place of the curves.
        if (samples.size() < 2) {
            textPaint.setColor(darkTheme ? Color.argb(180, 203, 213, 225) : Color.parseColor("#64748B"));
            String msg = "等待即時波形數據...";
            canvas.drawText(msg, pL + (cw - textPaint.measureText(msg)) / 2f, pT + ch / 2f, textPaint);
            return;
        }

        int colPower   = Color.parseColor("#34D399");
        int colCurrent = Color.parseColor("#38BDF8");
        int colVoltage = Color.parseColor("#FBBF24");

        // Power is drawn first and voltage last, so the voltage line sits on top. Voltage uses its
        // own scale and has no fill.
        if (showP) drawSeries(canvas, 2, fullAmp, colPower,   true , pL, pT, cw, ch);
        if (showI) drawSeries(canvas, 1, fullAmp, colCurrent, true , pL, pT, cw, ch);
        if (showV) drawSeries(canvas, 0, maxVolt, colVoltage, false, pL, pT, cw, ch);

        // With a touch, a crosshair and enlarged dots mark the touched sample, using the same x
        // formula as drawSeries. Without one, small dots mark the newest sample at the right edge.
        if (touchedIdx >= 0 && touchedIdx < samples.size()) {
            float x = pL + ((float) touchedIdx / Math.max(1, samples.size() - 1)) * cw;
            crossPaint.setColor(darkTheme ? Color.argb(150, 255, 255, 255) : Color.argb(140, 15, 23, 42));
            canvas.drawLine(x, pT, x, pT + ch, crossPaint);
            SolarApiClient.HistPoint s = samples.get(touchedIdx);
            if (showV) drawDot(canvas, x, pT + ch - clamp01(s.genV / maxVolt) * ch, colVoltage, true);
            if (showI) drawDot(canvas, x, pT + ch - clamp01(s.curMa / fullAmp) * ch, colCurrent, true);
            if (showP) drawDot(canvas, x, pT + ch - clamp01(s.powMw / fullAmp) * ch, colPower, true);
        } else {
            SolarApiClient.HistPoint last = samples.get(samples.size() - 1);
            float x = pL + cw;
            if (showP) drawDot(canvas, x, pT + ch - clamp01(last.powMw / fullAmp) * ch, colPower, false);
            if (showI) drawDot(canvas, x, pT + ch - clamp01(last.curMa / fullAmp) * ch, colCurrent, false);
            if (showV) drawDot(canvas, x, pT + ch - clamp01(last.genV / maxVolt) * ch, colVoltage, false);
        }
    }

    /**
     * Draws three layers: a translucent halo, a solid core and a white outline of the same radius.
     * Touched dots are larger and have a stronger halo.
     */
    private void drawDot(Canvas c, float x, float y, int col, boolean touched) {
        dotPaint.setColor(Color.argb(touched ? 70 : 52, Color.red(col), Color.green(col), Color.blue(col)));
        c.drawCircle(x, y, (touched ? 8.2f : 6.0f) * density, dotPaint);
        dotPaint.setColor(col);
        c.drawCircle(x, y, (touched ? 4.2f : 3.0f) * density, dotPaint);
        ringPaint.setColor(Color.WHITE);
        c.drawCircle(x, y, (touched ? 4.2f : 3.0f) * density, ringPaint);
    }

    /**
     * Values above the scale pin to the top edge and negative values pin to the bottom, so curves
     * and dots stay inside the plot.
     */
    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * field picks the value to plot: 0 is genV, 1 is curMa and 2 is powMw. A value equal to scale
     * maps to the top of the plot.
     */
    private void drawSeries(Canvas canvas, int field, float scale,
                            int lineCol, boolean withFill,
                            float pL, float pT, float cw, float ch) {
        linePath.reset();
        int n = samples.size();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            SolarApiClient.HistPoint s = samples.get(i);
            float raw = field == 0 ? s.genV : field == 1 ? s.curMa : s.powMw;
            // Samples are spaced evenly across the width, whatever their timing. Math.max avoids
            // dividing by zero when there is a single sample.
            float x = pL + ((float) i / Math.max(1, n - 1)) * cw;
            float y = pT + ch - clamp01(raw / scale) * ch;
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                // Smooths the line: each step draws a quadratic curve with the previous point as
                // control, ending at the midpoint between that point and the current one. The last
                // sample gets a straight segment so the path ends exactly on it.
                float cx = (prevX + x) * 0.5f;
                float cy = (prevY + y) * 0.5f;
                linePath.quadTo(prevX, prevY, cx, cy);
                if (i == n - 1) linePath.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }

        if (withFill) {
            // Closes the copied curve down to the bottom-right corner and back along the bottom
            // edge.
            fillPath.set(linePath);
            fillPath.lineTo(pL + cw, pT + ch);
            fillPath.lineTo(pL, pT + ch);
            fillPath.close();
            // The gradient fades from alpha 62 for power, or 34 for current, at the top to
            // transparent at the bottom. The shader is cleared after drawing so fillPaint does not
            // keep it.
            int topAlpha = field == 2 ? 62 : 34;
            fillPaint.setShader(new LinearGradient(0, pT, 0, pT + ch,
                    Color.argb(topAlpha, Color.red(lineCol), Color.green(lineCol), Color.blue(lineCol)),
                    Color.argb(0, Color.red(lineCol), Color.green(lineCol), Color.blue(lineCol)),
                    Shader.TileMode.CLAMP));
            canvas.drawPath(fillPath, fillPaint);
            fillPaint.setShader(null);
        }

        // A wide, faint stroke under the main line gives a glow, in the dark theme only.
        if (darkTheme) {
            glowPaint.setColor(Color.argb(46, Color.red(lineCol), Color.green(lineCol), Color.blue(lineCol)));
            canvas.drawPath(linePath, glowPaint);
        }

        linePaint.setColor(lineCol);
        canvas.drawPath(linePath, linePaint);
    }
}
