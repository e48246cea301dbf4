/*
 * Draws a chart of EEPROM history rows, with SOC on a fixed 0–100% left scale and current on an
 * auto-scaled mA right scale. Rows are spaced evenly across the plot by index. Touch and drag pick
 * the nearest row by x position. That index is stored in touchedIdx, which onDraw highlights and
 * which is reported to the listener. onTouchEvent and onDraw must use the same axis margins so
 * that a touched index lines up with its drawn point.
 */
package com.bravadex.solarmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * EEPROM 歷史批次圖表：X 軸為批次時間，
 * 左 Y 軸固定 SOC 0-100%，右 Y 軸為電流 mA。
 * 支援觸摸滑動選取資料點，並以 requestDisallowInterceptTouchEvent 避免父容器攔截手勢。
 */
public class EepromChartView extends View {

    /**
     * Called from onTouchEvent only when the selected row index changes, not on every move event.
     */
    public interface OnRowTouchedListener {
        void onRowTouched(SolarApiClient.EepromRow row);
    }

    private final List<SolarApiClient.EepromRow> rows = new ArrayList<>();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path fillPath = new Path();
    private final float density;
    /**
     * A value of -1 means no selection. setRows resets it because an old index may not fit the new
     * list.
     */
    private int touchedIdx = -1;
    private OnRowTouchedListener listener;

    public EepromChartView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * density);
        gridPaint.setColor(Color.parseColor("#334155"));
        textPaint.setTextSize(10f * density);
        textPaint.setTypeface(Typeface.MONOSPACE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2.4f * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnRowTouchedListener(OnRowTouchedListener next) {
        listener = next;
    }

    /**
     * Copies the rows into the view's own list, so later changes to the caller's list are not
     * seen. Passing null clears the chart.
     */
    public void setRows(List<SolarApiClient.EepromRow> next) {
        rows.clear();
        if (next != null) {
            rows.addAll(next);
        }
        touchedIdx = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (!rows.isEmpty()) {
                // These margins must equal leftAxis and rightAxis in onDraw, or the picked index
                // drifts from the drawn point.
                float leftAxis = 40f * density;
                float rightAxis = 44f * density;
                float plotW = getWidth() - leftAxis - rightAxis;
                if (plotW > 10f) {
                    // Example: width 400 and density 1 give plotW 316. A touch at x=200 gives
                    // fraction 160/316 ≈ 0.506, and with 5 rows round(0.506·4) = 2.
                    float clampedX = Math.max(leftAxis, Math.min(leftAxis + plotW, event.getX()));
                    float fraction = (clampedX - leftAxis) / plotW;
                    int idx = rows.size() == 1 ? 0 : Math.round(fraction * (rows.size() - 1));
                    idx = Math.max(0, Math.min(rows.size() - 1, idx));
                    if (idx != touchedIdx) {
                        touchedIdx = idx;
                        if (listener != null) listener.onRowTouched(rows.get(idx));
                        invalidate();
                    }
                }
            }
            // Claims the gesture even when there are no rows, so a scrolling parent does not take
            // the drag away.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lets the parent intercept again once the finger lifts or the gesture is cancelled.
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        final float leftAxis = 40f * density;
        final float rightAxis = 44f * density;
        final float topPad = 12f * density;
        final float bottomPad = 22f * density;
        final float plotW = w - leftAxis - rightAxis;
        final float plotH = h - topPad - bottomPad;
        // Too small a view leaves no room for the plot, so nothing at all is drawn.
        if (plotW <= 10f || plotH <= 10f) return;

        // 左 Y 軸：SOC 固定 0-100%；右 Y 軸：電流 mA（依資料自動縮放）
        float maxMa = 20f;
        for (SolarApiClient.EepromRow r : rows) {
            if (r.curMa > maxMa) maxMa = (float) r.curMa;
        }
        // The peak snaps to a step. For example, 130 becomes 200, 450 becomes ceil(4.5)·100 = 500,
        // and 30 becomes 50.
        float maxMaScale = maxMa <= 20f ? 20f
            : maxMa <= 50f ? 50f
            : maxMa <= 100f ? 100f
            : maxMa <= 200f ? 200f
            : maxMa <= 400f ? 400f
            : (float) Math.ceil(maxMa / 100f) * 100f;

        // Five grid lines at 100/75/50/25/0%. The right labels split the scale evenly, so 200
        // gives 200, 150, 100, 50 and 0 mA.
        for (int i = 0; i <= 4; i++) {
            float y = topPad + plotH * i / 4f;
            canvas.drawLine(leftAxis, y, leftAxis + plotW, y, gridPaint);
            textPaint.setColor(Color.parseColor("#34D399"));
            canvas.drawText((100 - i * 25) + "%", 2f * density, y + 3.5f * density, textPaint);
            textPaint.setColor(Color.parseColor("#38BDF8"));
            canvas.drawText(Math.round((4 - i) * maxMaScale / 4f) + "mA", leftAxis + plotW + 4f * density, y + 3.5f * density, textPaint);
        }

        // The grid and axis labels are still drawn before the empty-data message.
        if (rows.isEmpty()) {
            textPaint.setColor(Color.parseColor("#94A3B8"));
            canvas.drawText("此批次無紀錄", leftAxis + plotW / 2f - 32f * density, topPad + plotH / 2f, textPaint);
            return;
        }

        // X 軸：首尾批次時間標籤
        textPaint.setColor(Color.parseColor("#94A3B8"));
        // Only the first and last times are shown, trimmed to the text after the date part by
        // shortTime.
        String firstTime = shortTime(rows.get(0).time);
        String lastTime = shortTime(rows.get(rows.size() - 1).time);
        canvas.drawText(firstTime, leftAxis, h - 4f * density, textPaint);
        float lastWidth = textPaint.measureText(lastTime);
        // The last label is measured so that it ends at the right edge of the plot.
        canvas.drawText(lastTime, leftAxis + plotW - lastWidth, h - 4f * density, textPaint);

        int n = rows.size();
        // SOC 主線 + 半透明填充
        path.reset();
        for (int i = 0; i < n; i++) {
            // A single row is centered. Otherwise rows are spread evenly from the left edge to the
            // right edge by index.
            float x = n == 1 ? leftAxis + plotW / 2f : leftAxis + plotW * i / (n - 1);
            // SOC is clamped to 0–100, so out-of-range values sit on the top or bottom edge.
            float y = topPad + plotH - plotH * (float) Math.max(0.0, Math.min(100.0, rows.get(i).soc)) / 100f;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        // The line and fill need at least two points. A single row shows only its dot.
        if (n >= 2) {
            fillPath.set(path);
            // Closes the SOC line down to the baseline so the translucent area sits under the
            // curve.
            fillPath.lineTo(leftAxis + plotW, topPad + plotH);
            fillPath.lineTo(leftAxis, topPad + plotH);
            fillPath.close();
            fillPaint.setColor(Color.argb(42, 52, 211, 153));
            canvas.drawPath(fillPath, fillPaint);
            linePaint.setColor(Color.parseColor("#34D399"));
            canvas.drawPath(path, linePaint);
        }
        // SOC 數據點
        dotPaint.setColor(Color.parseColor("#34D399"));
        for (int i = 0; i < n; i++) {
            float px = (n == 1 ? leftAxis + plotW / 2f : leftAxis + plotW * i / (n - 1));
            float py = topPad + plotH - plotH * (float) Math.max(0.0, Math.min(100.0, rows.get(i).soc)) / 100f;
            canvas.drawCircle(px, py, 2.8f * density, dotPaint);
        }

        // 電流副線（右 Y 軸）
        path.reset();
        for (int i = 0; i < n; i++) {
            float x = leftAxis + (n == 1 ? plotW / 2f : plotW * i / (n - 1));
            // Current is scaled against maxMaScale and clamped to 0–1, so negative current sits on
            // the baseline.
            float y = topPad + plotH - plotH * Math.max(0f, Math.min(1f, (float) rows.get(i).curMa / maxMaScale));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        if (n >= 2) {
            linePaint.setColor(Color.parseColor("#38BDF8"));
            canvas.drawPath(path, linePaint);
        }
        // 觸摸指示線與數據點
        if (touchedIdx >= 0 && touchedIdx < n) {
            float touchX = n == 1 ? leftAxis + plotW / 2f : leftAxis + plotW * touchedIdx / (n - 1);
            Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint.setColor(Color.argb(140, 255, 255, 255));
            indicatorPaint.setStrokeWidth(1.2f * density);
            canvas.drawLine(touchX, topPad, touchX, topPad + plotH, indicatorPaint);
            SolarApiClient.EepromRow point = rows.get(touchedIdx);
            float socPy = topPad + plotH - plotH * (float) Math.max(0.0, Math.min(100.0, point.soc)) / 100f;
            dotPaint.setColor(Color.parseColor("#34D399"));
            canvas.drawCircle(touchX, socPy, 4.8f * density, dotPaint);
            float curPy = topPad + plotH - plotH * Math.max(0f, Math.min(1f, (float) point.curMa / maxMaScale));
            dotPaint.setColor(Color.parseColor("#38BDF8"));
            canvas.drawCircle(touchX, curPy, 4.8f * density, dotPaint);
        }
    }

    /**
     * Returns the text after the first space, so "A B" gives "B". A null value gives an empty
     * string. With no space, or a leading space, the whole string is kept.
     */
    private String shortTime(String value) {
        if (value == null) return "";
        int space = value.indexOf(' ');
        return space > 0 ? value.substring(space + 1) : value;
    }
}
