/*
 * Renders two shareable report images as fixed-size ARGB bitmaps through the Android Canvas API.
 * One is a tall dark live card built from a single telemetry snapshot and its history list. The
 * other is a white chart card that plots a stored batch of logged rows. Each public method creates
 * its own bitmap, canvas and paints, then draws top to bottom at absolute pixel coordinates, so
 * moving one block means shifting the coordinates of the blocks around it by hand. In the live
 * card, three Paint objects are shared through drawCard and drawKpi, which overwrite their color,
 * size and typeface. drawLiveChartArea derives axis scales from the history and passes them to
 * drawSeriesPath, which maps each series into the plot box.
 */
package com.bravadex.solarmonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static drawing helpers and keeps no state between calls, so each call yields an
 * independent bitmap.
 */
public class ReportCardGenerator {

    /**
     * Draws a 1080x1440 card from t, which is dereferenced directly and so must not be null.
     * elapsedSeconds feeds the duration text, and avgPowerMw and appVer are printed as given.
     */
    public static Bitmap generateLiveReportCard(SolarApiClient.Telemetry t, long elapsedSeconds, double avgPowerMw, String appVer) {
        int w = 1080;
        int h = 1440;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The background fills the whole bitmap first; every card drawn afterwards paints over it.
        canvas.drawColor(Color.parseColor("#0F172A"));
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // strokePaint draws card borders, and drawCard relies on its STROKE style being set here.
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // 1. Header Card
        drawCard(canvas, 36, 36, 1044, 172, "#1E293B", "#334155", 24, paint, strokePaint);
        textPaint.setColor(Color.parseColor("#F8FAFC"));
        textPaint.setTextSize(42);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText("太陽能行動電源智慧監測 — 實驗數據報告卡", 68, 102, textPaint);
        
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(25);
        textPaint.setTypeface(Typeface.MONOSPACE);
        // The timestamp is the moment of rendering. Locale.US keeps ASCII digits on any device;
        // the default time zone applies.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        canvas.drawText("產生時間：" + dateStr + "  ｜  電池批次 #" + t.session + "  ｜  App v" + appVer, 68, 146, textPaint);
        
        // Calling equals on the literal tolerates a null mode. Anything other than exactly "USB",
        // including null, gets the amber solar pill.
        boolean isUsb = "USB".equals(t.mode);
        paint.setColor(Color.parseColor(isUsb ? "#0284C7" : "#D97706"));
        canvas.drawRoundRect(new RectF(850, 56, 1016, 106), 25, 25, paint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText(isUsb ? "USB 快充" : "SOL 太陽能", 872, 90, textPaint);
        
        // 2. KPI Cards (492x205)
        String genVlabel = "太陽能發電電壓";
        String genVval = String.format(Locale.US, "%.2f", t.genV);
        // A non-empty grade takes priority; otherwise bestV is formatted, so 5.126 becomes "最佳點
        // @5.13V".
        String genVsub = (t.grade != null && !t.grade.isEmpty()) ? t.grade : String.format(Locale.US, "最佳點 @%.2fV", t.bestV);
        drawKpi(canvas, 36, 200, 492, 205, genVlabel, genVval, "V", genVsub, "#FBBF24", paint, strokePaint, textPaint);
        
        drawKpi(canvas, 552, 200, 492, 205, "即時充電電流", String.format(Locale.US, "%.1f", t.curMa), "mA", String.format(Locale.US, "歷史最大電流：%.1f mA", t.peakI), "#38BDF8", paint, strokePaint, textPaint);
        
        // Power and peak are rounded to whole mW, so 12.5 shows as 13; Math.round returns a long,
        // which matches %d.
        drawKpi(canvas, 36, 429, 492, 205, "即時發電功率", String.valueOf(Math.round(t.powMw)), "mW", String.format(Locale.US, "峰值功率：%d mW", Math.round(t.peakP)), "#34D399", paint, strokePaint, textPaint);
        
        drawKpi(canvas, 552, 429, 492, 205, "累計充電容量", String.format(Locale.US, "%.1f", t.mah), "mAh", String.format(Locale.US, "累計能量：%d mWh", Math.round(t.mwh)), "#C084FC", paint, strokePaint, textPaint);
        
        // 3. Battery Status Card
        drawCard(canvas, 36, 658, 1044, 878, "#1E293B", "#334155", 24, paint, strokePaint);
        // With a battery, SOC is clamped to 0..100, so 104.2 becomes 100 and -3 becomes 0. Without
        // one it is forced to 0, so no fill bar is drawn below.
        double soc = t.hasBat ? Math.max(0, Math.min(100, t.soc)) : 0;
        // The red default also stands for the no-battery case, because the branch below is skipped
        // then.
        String barColor = "#F87171";
        if (t.hasBat) {
            // The full flag overrides the numeric thresholds, giving blue even when soc reads 97.
            if (t.full) barColor = "#38BDF8";
            else if (soc < 15) barColor = "#F87171";
            else if (soc < 50) barColor = "#FBBF24";
            else barColor = "#34D399";
        }
        paint.setColor(Color.parseColor(barColor));
        // A 6px accent stripe runs along the card's top edge, inset from the rounded corners.
        canvas.drawRoundRect(new RectF(64, 658, 1016, 664), 3, 3, paint); // Stripe
        
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(26);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText("18650 鋰離子電池真實狀態", 68, 706, textPaint);
        
        textPaint.setColor(Color.parseColor("#F8FAFC"));
        textPaint.setTextSize(56);
        String batV = t.hasBat ? String.format(Locale.US, "%.3f V", t.batV) : "NO BATTERY";
        canvas.drawText(batV, 68, 776, textPaint);
        
        textPaint.setColor(Color.parseColor(barColor));
        // A full battery always shows "100%" whatever soc holds; "%%" prints a literal percent
        // sign.
        String socStr = (!t.hasBat ? "--" : (t.full ? "100%" : String.format(Locale.US, "%.1f%%", soc)));
        float textW = textPaint.measureText(socStr);
        // The SOC text is right-aligned to end at x=1012 by subtracting its width. The width is
        // measured after the size of 56 is set, so it matches the drawn text.
        canvas.drawText(socStr, 1012 - textW, 776, textPaint);
        
        paint.setColor(Color.parseColor("#0F172A"));
        // The track spans 944px, from 68 to 1012, which is the same factor used for the bar width
        // below.
        canvas.drawRoundRect(new RectF(68, 798, 1012, 824), 13, 13, paint); // Track
        
        if (t.hasBat && soc > 0) {
            paint.setColor(Color.parseColor(barColor));
            // The bar width is proportional to the 944px track, with a minimum of 20px so a tiny
            // charge still shows a rounded pill. For example, soc 1.0 gives 9.44px, which is
            // raised to 20, and soc 50 gives 472px.
            float barW = Math.max(20, (float)(944 * (soc / 100.0)));
            canvas.drawRoundRect(new RectF(68, 798, 68 + barW, 824), 13, 13, paint);
        }
        
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(24);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        // A non-empty eta wins; otherwise a fixed measurement note is shown, or a no-battery
        // message when hasBat is false.
        String etaStr = t.hasBat ? (t.eta != null && !t.eta.isEmpty() ? t.eta : "18650 OCV-SOC 真實電量量測") : "未偵測到電池";
        canvas.drawText(etaStr, 68, 860, textPaint);
        
        // 4. Waveform Card
        drawCard(canvas, 36, 902, 1044, 1252, "#1E293B", "#334155", 24, paint, strokePaint);
        textPaint.setColor(Color.parseColor("#F8FAFC"));
        textPaint.setTextSize(26);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText("即時多線波形趨勢（電壓 V / 電流 mA / 功率 mW）", 68, 946, textPaint);
        
        // The plot box runs from x 98 to 950 and y 968 to 1224. The axis labels land at x=46 and
        // x=960, still inside the card.
        drawLiveChartArea(canvas, t.hist, 98, 968, 950, 1224);
        
        // 5. Session Summary Card
        drawCard(canvas, 36, 1276, 1044, 1404, "#1E293B", "#334155", 24, paint, strokePaint);
        // The seconds are split into h:m:s, so 3725 gives "01:02:05". Hours never wrap, so %02d
        // just widens beyond 99.
        long hrs = elapsedSeconds / 3600;
        long mins = (elapsedSeconds % 3600) / 60;
        long secs = elapsedSeconds % 60;
        // The estimate is mwh times a fixed factor, so 1000 mWh prints as 0.4940 g.
        double saveCo2 = t.mwh * 0.000494;
        
        textPaint.setColor(Color.parseColor("#34D399"));
        textPaint.setTextSize(28);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText(String.format(Locale.US, "監測時長 %02d:%02d:%02d  ｜  平均功率 %.1f mW  ｜  預估減碳 %.4f g CO₂", hrs, mins, secs, avgPowerMw, saveCo2), 68, 1332, textPaint);
        
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(22);
        textPaint.setTypeface(Typeface.MONOSPACE);
        // Raw diagnostic values are printed with three decimals where formatted as floats; "100%%"
        // renders as "100%".
        canvas.drawText(String.format(Locale.US, "硬體診斷：A0=%.3fV  Spr=%d  Nz=%d  100%%校正=%.3fV  ｜  Arduino Uno + INA219 + 18650", t.a0, t.spr, t.nz, t.batMax), 68, 1378, textPaint);
        
        return bmp;
    }

    /**
     * Draws a 1200x720 chart of batch.rows, with SOC on a fixed 0..100 left axis and current on a
     * scaled right axis. An empty list still gets the frame, grid, labels and zeroed statistics.
     */
    public static Bitmap generateEepromChartCard(SolarApiClient.EepromBatch batch) {
        int w = 1200;
        int h = 720;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        List<SolarApiClient.EepromRow> rows = batch.rows;
        
        textPaint.setColor(Color.parseColor("#0F172A"));
        textPaint.setTextSize(34);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText("太陽能戶外充電特性曲線圖（Arduino EEPROM 離線紀錄 — 電池 #" + batch.id + "）", 48, 62, textPaint);
        
        // The start and end SOC come from the first and last rows as stored. An empty list yields
        // 0 for both and prints "+0.0%".
        double startSoc = rows.isEmpty() ? 0 : rows.get(0).soc;
        double endSoc = rows.isEmpty() ? 0 : rows.get(rows.size() - 1).soc;
        // The maxima start at 0, so negative readings never raise them.
        double maxC = 0, maxP = 0;
        for (SolarApiClient.EepromRow r : rows) {
            if (r.curMa > maxC) maxC = r.curMa;
            if (r.powMw > maxP) maxP = r.powMw;
        }
        
        textPaint.setColor(Color.parseColor("#475569"));
        textPaint.setTextSize(22);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        // %+.1f forces a sign, so going from 20.0 to 65.5 prints "(+45.5%)".
        canvas.drawText(String.format(Locale.US, "共 %d 筆紀錄  ｜  電量：%.1f%% → %.1f%% (%+.1f%%)  ｜  最大電流：%.1f mA  ｜  峰值功率：%.0f mW", rows.size(), startSoc, endSoc, endSoc - startSoc, maxC, maxP), 48, 100, textPaint);
        
        paint.setColor(Color.parseColor("#059669"));
        canvas.drawCircle(56, 134, 8, paint);
        textPaint.setColor(Color.parseColor("#059669"));
        textPaint.setTextSize(22);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText("電池電量 SOC (%) [左軸]", 72, 142, textPaint);
        
        paint.setColor(Color.parseColor("#0284C7"));
        canvas.drawCircle(380, 134, 8, paint);
        textPaint.setColor(Color.parseColor("#0284C7"));
        canvas.drawText("充電電流 (mA) [右軸]", 396, 142, textPaint);
        
        // The plot area is 1200-95-105 = 1000px wide and 720-172-78 = 470px high.
        int padL = 95, padR = 105, padT = 172, padB = 78;
        float plotW = w - padL - padR;
        float plotH = h - padT - padB;
        
        double rawC = Math.max(20, maxC);
        // The current axis top is at least 50 and rounds up to 50, 100, 200, 400, or else the next
        // hundred. For example, maxC 12 gives 50, 130 gives 200, and 437 gives 500.
        double niceC = rawC <= 50 ? 50 : (rawC <= 100 ? 100 : (rawC <= 200 ? 200 : (rawC <= 400 ? 400 : 100 * Math.ceil(rawC / 100.0))));
        
        strokePaint.setColor(Color.parseColor("#CBD5E1"));
        strokePaint.setStrokeWidth(1.5f);
        textPaint.setTextSize(20);
        textPaint.setTypeface(Typeface.MONOSPACE);
        
        // Six grid lines are spaced 94px apart, with i=0 at the top. With niceC 200 the right
        // labels read 200, 160, 120, 80, 40, 0 beside 100%..0% on the left.
        for (int i = 0; i <= 5; i++) {
            float gy = padT + i * (plotH / 5.0f);
            canvas.drawLine(padL, gy, padL + plotW, gy, strokePaint);
            
            textPaint.setColor(Color.parseColor("#059669"));
            String socLabel = (100 - i * 20) + "%";
            canvas.drawText(socLabel, 24, gy + 7, textPaint);
            
            textPaint.setColor(Color.parseColor("#0284C7"));
            String cLabel = Math.round(niceC * (5 - i) / 5.0) + "mA";
            canvas.drawText(cLabel, padL + plotW + 12, gy + 7, textPaint);
        }
        
        strokePaint.setColor(Color.parseColor("#64748B"));
        strokePaint.setStrokeWidth(2);
        canvas.drawRect(padL, padT, padL + plotW, padT + plotH, strokePaint);
        
        int n = rows.size();
        if (n >= 1) {
            textPaint.setColor(Color.parseColor("#334155"));
            textPaint.setTextSize(18);
            // Time labels are drawn every step rows. For n=23, step is 4, so labels go at indices
            // 0 through 20 and the last row may get none; below six rows, every row is labelled.
            int step = Math.max(1, (n - 1) / 5);
            for (int i = 0; i < n; i += step) {
                // Rows are spread evenly by index, not by their timestamps, and a single row is
                // centred.
                float px = padL + (n == 1 ? plotW / 2.0f : (float)i / (n - 1) * plotW);
                String t = rows.get(i).time;
                // Only the text after the first space is shown; if there is no space, or it sits
                // at index 0, the whole string is kept.
                int sp = t.indexOf(' ');
                String tStr = sp > 0 ? t.substring(sp + 1) : t;
                float tw = textPaint.measureText(tStr);
                canvas.drawText(tStr, px - tw / 2f, padT + plotH + 32, textPaint);
            }
            
            Path socPath = new Path();
            Path curPath = new Path();
            for (int i = 0; i < n; i++) {
                float px = padL + (n == 1 ? plotW / 2.0f : (float)i / (n - 1) * plotW);
                // Values are clamped to the axis ranges, so out-of-range points sit on the plot
                // edge instead of leaving the box.
                double socV = Math.max(0, Math.min(100, rows.get(i).soc));
                float ySoc = padT + plotH - (float)(socV / 100.0) * plotH;
                
                double curV = Math.max(0, Math.min(niceC, rows.get(i).curMa));
                float yCur = padT + plotH - (float)(curV / niceC) * plotH;
                
                if (i == 0) {
                    socPath.moveTo(px, ySoc);
                    curPath.moveTo(px, yCur);
                } else {
                    socPath.lineTo(px, ySoc);
                    curPath.lineTo(px, yCur);
                }
            }
            
            // Lines and fill need at least two rows; a single row gets only the dots drawn by the
            // pass below.
            if (n >= 2) {
                // The SOC path is copied and closed down through the bottom-right and bottom-left
                // corners to shade the area under it. This works because the last point always
                // lies at padL + plotW.
                Path fillPath = new Path(socPath);
                fillPath.lineTo(padL + plotW, padT + plotH);
                fillPath.lineTo(padL, padT + plotH);
                fillPath.close();
                // An alpha of 38 out of 255 gives roughly 15% opacity for the shading.
                paint.setColor(Color.argb(38, 16, 185, 129));
                canvas.drawPath(fillPath, paint);
                
                // The 4.5px width set here applies to both series paths.
                strokePaint.setStrokeWidth(4.5f);
                strokePaint.setColor(Color.parseColor("#059669"));
                canvas.drawPath(socPath, strokePaint);
                
                strokePaint.setColor(Color.parseColor("#0284C7"));
                canvas.drawPath(curPath, strokePaint);
            }
            
            // Dots are drawn in a separate pass after the lines so they sit on top. Their
            // coordinates repeat the formulas above, so both passes must stay in sync.
            for (int i = 0; i < n; i++) {
                float px = padL + (n == 1 ? plotW / 2.0f : (float)i / (n - 1) * plotW);
                double socV = Math.max(0, Math.min(100, rows.get(i).soc));
                float ySoc = padT + plotH - (float)(socV / 100.0) * plotH;
                
                double curV = Math.max(0, Math.min(niceC, rows.get(i).curMa));
                float yCur = padT + plotH - (float)(curV / niceC) * plotH;
                
                paint.setColor(Color.parseColor("#059669"));
                canvas.drawCircle(px, ySoc, 6, paint);
                paint.setColor(Color.parseColor("#0284C7"));
                canvas.drawCircle(px, yCur, 5, paint);
            }
        }
        
        textPaint.setColor(Color.parseColor("#64748B"));
        textPaint.setTextSize(18);
        // The footer sits at a fixed baseline of 704, just above the 720px bottom edge.
        canvas.drawText("由 太陽能行動電源智慧監測系統 (SolarMonitor Android App) 自動匯出", 48, 704, textPaint);
        
        return bmp;
    }

    /**
     * Fills and then outlines the same rounded rectangle, leaving the new colors set on p and sp.
     * sp must already have STROKE style, or its pass would cover the fill with the border color.
     */
    private static void drawCard(Canvas canvas, float left, float top, float right, float bottom, String bgHex, String strokeHex, float radius, Paint p, Paint sp) {
        RectF rect = new RectF(left, top, right, bottom);
        p.setColor(Color.parseColor(bgHex));
        canvas.drawRoundRect(rect, radius, radius, p);
        sp.setColor(Color.parseColor(strokeHex));
        canvas.drawRoundRect(rect, radius, radius, sp);
    }

    private static void drawKpi(Canvas canvas, float left, float top, float w, float h, String label, String value, String unit, String sub, String accentHex, Paint p, Paint sp, Paint tp) {
        float right = left + w;
        float bottom = top + h;
        drawCard(canvas, left, top, right, bottom, "#1E293B", "#334155", 22, p, sp);
        
        int accent = Color.parseColor(accentHex);
        p.setColor(accent);
        canvas.drawRoundRect(new RectF(left + 26, top, right - 26, top + 6), 3, 3, p);
        
        tp.setColor(Color.parseColor("#94A3B8"));
        tp.setTextSize(25);
        tp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        canvas.drawText(label, left + 28, top + 46, tp);
        
        tp.setColor(accent);
        tp.setTextSize(62);
        canvas.drawText(value, left + 28, top + 124, tp);
        // The value is measured at size 62 before the size changes, so the unit starts exactly
        // where the value ends.
        float vw = tp.measureText(value);
        
        tp.setColor(Color.parseColor("#CBD5E1"));
        tp.setTextSize(28);
        canvas.drawText(" " + unit, left + 28 + vw, top + 124, tp);
        
        tp.setColor(Color.parseColor("#94A3B8"));
        tp.setTextSize(22);
        tp.setTypeface(Typeface.SANS_SERIF);
        canvas.drawText(sub, left + 28, bottom - 24, tp);
    }

    /**
     * Voltage gets its own left axis of at least 6 V. Current and power share one right axis,
     * because both raise the same maxAmpMw.
     */
    private static void drawLiveChartArea(Canvas canvas, List<SolarApiClient.HistPoint> hist, float x, float y, float right, float bottom) {
        float w = right - x;
        float h = bottom - y;
        
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.parseColor("#334155"));
        p.setStrokeWidth(1.5f);
        
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(20);
        tp.setTypeface(Typeface.MONOSPACE);
        
        float maxWaveV = 6.0f;
        float maxAmpMw = 20.0f;
        for (SolarApiClient.HistPoint pt : hist) {
            // A voltage above the current maximum resets the axis to ceil(genV + 0.5). For
            // example, 7.2 gives 8; a later 7.8 is not above 8 and leaves it, while 8.6 gives 10.
            if (pt.genV > maxWaveV) maxWaveV = (float)Math.ceil(pt.genV + 0.5f);
            if (pt.curMa > maxAmpMw) maxAmpMw = pt.curMa;
            if (pt.powMw > maxAmpMw) maxAmpMw = pt.powMw;
        }
        
        // The shared axis snaps to 20, 50, 100, 200 or 500, and beyond that to multiples of 200,
        // so 730 becomes 800.
        float niceC = maxAmpMw <= 20 ? 20 : (maxAmpMw <= 50 ? 50 : (maxAmpMw <= 100 ? 100 : (maxAmpMw <= 200 ? 200 : (maxAmpMw <= 500 ? 500 : 200 * (float)Math.ceil(maxAmpMw / 200f)))));
        
        // Five grid lines split h into quarters. The left labels use a fixed x of 46 rather than
        // an offset from x.
        for (int i = 0; i <= 4; i++) {
            float gy = y + i * (h / 4.0f);
            canvas.drawLine(x, gy, right, gy, p);
            
            tp.setColor(Color.parseColor("#FBBF24"));
            canvas.drawText(String.format(Locale.US, "%.1fV", maxWaveV * (4 - i) / 4f), 46, gy + 6, tp);
            
            tp.setColor(Color.parseColor("#38BDF8"));
            canvas.drawText(String.valueOf(Math.round(niceC * (4 - i) / 4f)), right + 10, gy + 6, tp);
        }
        
        // The grid and labels are drawn even for short histories. Series need two points because
        // drawSeriesPath divides by n - 1.
        if (hist == null || hist.size() < 2) return;
        
        // Power is drawn first so its fill lies under the other lines, and voltage is drawn last
        // so it ends up on top.
        drawSeriesPath(canvas, hist, 2, niceC, "#34D399", true, x, y, w, h); // Power
        drawSeriesPath(canvas, hist, 1, niceC, "#38BDF8", false, x, y, w, h); // Current
        drawSeriesPath(canvas, hist, 0, maxWaveV, "#FBBF24", false, x, y, w, h); // Voltage
    }

    /**
     * index 0 selects genV, 1 selects curMa, and any other value selects powMw; target is the
     * value mapped to the top of the box. Callers must pass at least two points, since n - 1 is a
     * divisor.
     */
    private static void drawSeriesPath(Canvas canvas, List<SolarApiClient.HistPoint> hist, int index, float target, String colorHex, boolean fill, float x, float y, float w, float h) {
        int color = Color.parseColor(colorHex);
        Path path = new Path();
        int n = hist.size();
        for (int i = 0; i < n; i++) {
            SolarApiClient.HistPoint pt = hist.get(i);
            float val = index == 0 ? pt.genV : (index == 1 ? pt.curMa : pt.powMw);
            float px = x + (float)i / (n - 1) * w;
            // The ratio is clamped to 0..1. For example, a value of 30 against a target of 50 sits
            // at 60% of the height, measured up from the bottom.
            float py = y + h - Math.max(0, Math.min(1f, val / target)) * h;
            if (i == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
        }
        
        if (fill) {
            Path fillPath = new Path(path);
            fillPath.lineTo(x + w, y + h);
            fillPath.lineTo(x, y + h);
            fillPath.close();
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The fill is a translucent copy of the series color at alpha 40 of 255.
            fp.setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawPath(fillPath, fp);
        }
        
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setStyle(Paint.Style.STROKE);
        sp.setStrokeWidth(4.0f);
        sp.setColor(color);
        canvas.drawPath(path, sp);
    }
}
