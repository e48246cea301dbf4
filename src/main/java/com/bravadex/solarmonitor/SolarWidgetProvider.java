/*
 * Drives a home-screen widget that shows solar generator and 18650 battery telemetry plus a
 * one-line weather summary, picking which blocks to show and their font sizes from the widget's
 * current size in dp. Three paths feed one renderer. The system update and the refresh button
 * start a background thread that reads settings, refetches weather when needed, fetches telemetry
 * and redraws every instance. A resize redraws from a static cache of the last telemetry, and
 * pushLiveTelemetry redraws all instances with data handed in by the caller. The weather line and
 * its save time sit in shared preferences, so every path reuses the last good summary.
 */
package com.bravadex.solarmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 桌面小工具：依桌面格子尺寸動態切換顯示區塊。
 * - onUpdate / WIDGET_REFRESH：抓取遙測 + 中央氣象署天氣 → 推桌面。
 * - pushLiveTelemetry：收到即時遙測時直接推上桌面。
 */
public class SolarWidgetProvider extends AppWidgetProvider {

    /**
     * Besides the two weather keys, the fetch thread reads "server_url", "demo_mode" and
     * "cwa_county" from this same preference file.
     */
    private static final String PREFS = "solar_monitor_prefs";
    private static final String KEY_W_LINE = "widget_weather_line";
    /**
     * Holds epoch milliseconds of the last successful weather save. A missing value reads as 0,
     * which always counts as stale.
     */
    private static final String KEY_W_TS = "widget_weather_ts";
    /**
     * The refresh button's broadcast carries this action, and onReceive ignores every other action
     * once the base class has handled it.
     */
    public static final String ACTION_REFRESH = "com.bravadex.solarmonitor.WIDGET_REFRESH";

    /** 暫存最近一筆遙測，讓 resize 也能立即重繪 */
    private static volatile SolarApiClient.Telemetry lastTelemetryCache = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Not a manual refresh and no pending result, so weather is refetched only when the stored
        // line is empty or older than 15 minutes.
        fetchAndPushAsync(context, manager, ids, null, false);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
        super.onAppWidgetOptionsChanged(context, mgr, id, opts);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String weather = sp.getString(KEY_W_LINE, "");
        // The cache lives only in process memory. After a process restart it is null, and the
        // resize falls back to a background fetch for just this one id. Otherwise the redraw runs
        // on the calling thread with no network access.
        if (lastTelemetryCache != null) {
            mgr.updateAppWidget(id, renderForSize(context, lastTelemetryCache, null, weather, opts));
        } else {
            fetchAndPushAsync(context, mgr, new int[]{id}, null, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged before the custom action is filtered.
        if (intent == null || !ACTION_REFRESH.equals(intent.getAction())) return;

        // 使用者點擊刷新時，立刻在桌面顯示更新中的提示
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, SolarWidgetProvider.class));
        if (ids == null || ids.length == 0) return;

        for (int id : ids) {
            // A partial update changes only the meta text and keeps the values already on screen;
            // buildBaseViews also reattaches both click intents.
            RemoteViews loadingViews = buildBaseViews(context);
            loadingViews.setTextViewText(R.id.widget_bat_meta, "↻ 正在更新最新數據與中央氣象署日照...");
            mgr.partiallyUpdateAppWidget(id, loadingViews);
        }

        // 呼叫 goAsync() 保護後台執行緒，並強制重新抓取
        BroadcastReceiver.PendingResult pending = goAsync();
        // The pending result is finished in the worker's finally block. Passing true forces a
        // weather refetch whatever the age of the stored line.
        fetchAndPushAsync(context, mgr, ids, pending, true);
    }

    /** 接收資料後即時重繪數字＋天氣沿用上次儲存值 */
    public static void pushLiveTelemetry(Context context, SolarApiClient.Telemetry m) {
        if (context == null || m == null) return;
        // The cache is set before the id lookup, so a later resize can redraw from it even if the
        // lookup below fails.
        lastTelemetryCache = m;
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, SolarWidgetProvider.class));
            if (ids == null || ids.length == 0) return;
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String weather = sp.getString(KEY_W_LINE, "");
            for (int id : ids) {
                Bundle opts = mgr.getAppWidgetOptions(id);
                // Each instance is rendered with its own size options; err is null because
                // telemetry is always present here.
                mgr.updateAppWidget(id, renderForSize(context, m, null, weather, opts));
            }
        } catch (Exception ignored) {}
    }

    /** 儲存天氣摘要與時間戳，供桌面小工具顯示 */
    public static void saveWeatherSummary(Context context, SolarApiClient.CwaWeatherInfo w) {
        // Only results with ok set are stored, so a failed fetch leaves the previous line and
        // timestamp in place.
        if (context == null || w == null || !w.ok) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_W_LINE, formatWeatherLine(w))
                .putLong(KEY_W_TS, System.currentTimeMillis())
                .apply();
    }

    private static String formatWeatherLine(SolarApiClient.CwaWeatherInfo w) {
        String t = w.cwaTitle != null ? w.cwaTitle : "";
        // Keeps only the text before the first full-width comma, so "A，B" becomes "A". With no
        // comma, or a comma at index 0, the whole title is kept.
        int c = t.indexOf('，');
        if (c > 0) t = t.substring(0, c);
        // Locale.US keeps the digits ASCII, %% prints a literal percent sign, and the radiation
        // value is rounded so it fits %d.
        return String.format(Locale.US, "🏛 氣象署(%s) %s°C · 濕%s%% · %s ｜ ☀ %d W/m²",
                w.county, w.tempC, w.rh, t, Math.round(w.curRadWm2));
    }

    private static void fetchAndPushAsync(Context context, AppWidgetManager mgr, int[] ids,
                                          BroadcastReceiver.PendingResult pending, boolean isManualRefresh) {
        // Finishing here keeps a refresh broadcast from staying open when there are no widgets to
        // draw.
        if (ids == null || ids.length == 0) {
            if (pending != null) pending.finish();
            return;
        }
        // Network calls run on this named thread because broadcast and widget callbacks run on the
        // main thread.
        new Thread(() -> {
            try {
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String ip = sp.getString("server_url", "");
                boolean demo = sp.getBoolean("demo_mode", false);
                String county = sp.getString("cwa_county", "臺北市");
                SolarApiClient client = new SolarApiClient();

                String weather = sp.getString(KEY_W_LINE, "");
                long wts = sp.getLong(KEY_W_TS, 0);
                // Stale means empty or older than 900,000 ms. For example, a line saved at 10:00
                // and checked at 10:20 is 1,200,000 ms old, so it is refetched. Demo mode passes
                // an empty address to the weather fetch.
                boolean stale = TextUtils.isEmpty(weather) || (System.currentTimeMillis() - wts) > 15 * 60 * 1000L;
                if (isManualRefresh || stale) {
                    try {
                        // 手動刷新時傳入 true，要求重新抓取天氣資料
                        SolarApiClient.CwaWeatherInfo wi = client.fetchCwaWeather(demo ? "" : ip, county, isManualRefresh);
                        // When the fetch fails, the stored line read above is still used for this
                        // render.
                        if (wi != null && wi.ok) {
                            saveWeatherSummary(context, wi);
                            weather = formatWeatherLine(wi);
                        }
                    } catch (Exception ignored) {}
                }

                SolarApiClient.Telemetry m = null;
                String err = null;
                // Demo mode wins over the address. An empty address or a thrown fetch leaves m
                // null and sets err, so the renderer shows placeholders with that message.
                if (demo) {
                    m = client.nextDemoTelemetry();
                } else if (TextUtils.isEmpty(ip)) {
                    err = "請先打開 App 輸入 6 碼連線代碼";
                } else {
                    try {
                        m = client.fetchTelemetry(ip);
                    } catch (Exception e) {
                        err = "連線中斷（點 ↻ 重試或確認電腦已開）";
                    }
                }
                // Only a successful fetch replaces the cache, so a failure leaves the previous
                // values available to later resizes.
                if (m != null) lastTelemetryCache = m;

                for (int id : ids) {
                    Bundle opts = mgr.getAppWidgetOptions(id);
                    mgr.updateAppWidget(id, renderForSize(context, m, err, weather, opts));
                }
            } catch (Exception ignored) {
            } finally {
                // 後台工作完成後才結束廣播，避免 ANR
                if (pending != null) pending.finish();
            }
        }, "SolarWidgetFetch").start();
    }

    /**
     * Each render starts from a fresh RemoteViews, so any view not set afterwards shows whatever
     * the layout defines.
     */
    private static RemoteViews buildBaseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_solar);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 10 and 11 differ, so the open and refresh PendingIntents do not replace
        // each other. Android 12 and later require a mutability flag.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                context, 10, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The explicit component makes the refresh broadcast come back to this provider's
        // onReceive.
        Intent refreshIntent = new Intent(context, SolarWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(
                context, 11, refreshIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * 依桌面格子尺寸（dp）動態隱藏/顯示區塊，並調整字體大小。
     */
    private static RemoteViews renderForSize(Context context, SolarApiClient.Telemetry m, String err,
                                             String weatherLine, Bundle opts) {
        RemoteViews v = buildBaseViews(context);

        // These defaults apply when there are no options or the launcher reports 0 for a
        // dimension.
        int minW = 280, minH = 190;
        if (opts != null) {
            int w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            if (w > 0) minW = w;
            if (h > 0) minH = h;
        }

        // Example: 180 × 110 dp gives narrow, mid and not tall, so the time and voltage tile hide
        // and details hide. Heights from 160 to 224 are neither mid nor tall, so they show
        // details with normal fonts.
        boolean narrow = minW < 195;
        boolean tooShort = minH < 105;
        boolean mid = minH >= 105 && minH < 160;
        boolean tall = minH >= 225;

        // 動態隱藏與顯示區塊
        v.setViewVisibility(R.id.widget_time, narrow ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.widget_badge, (narrow && tooShort) ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.widget_tile_v, narrow ? View.GONE : View.VISIBLE);
        // The current tile has its own lower cutoff. From 145 to 194 dp wide it stays while the
        // voltage tile is hidden.
        v.setViewVisibility(R.id.widget_tile_i, minW < 145 ? View.GONE : View.VISIBLE);

        // The best, peak-current and peak-power lines need at least 135 dp of height.
        boolean showSub = !tooShort && minH >= 135;
        v.setViewVisibility(R.id.widget_bestv, showSub ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_peaki, showSub ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_peakp, showSub ? View.VISIBLE : View.GONE);

        // 高度過矮時隱藏電池區塊
        v.setViewVisibility(R.id.widget_bat_box, tooShort ? View.GONE : View.VISIBLE);

        // 只有較高的尺寸才顯示電池說明、累計與天氣
        boolean showDetails = !tooShort && !mid;
        v.setViewVisibility(R.id.widget_bat_meta, showDetails ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_energy, showDetails ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_weather, showDetails ? View.VISIBLE : View.GONE);

        // tall gives 20/18/11.5 sp, tooShort gives 15 sp values, and other sizes use 16.5 sp values
        // with 15/10 sp for the rest.
        float valFontSize = tall ? 20f : (tooShort ? 15f : 16.5f);
        float socFontSize = tall ? 18f : 15f;
        float detailFontSize = tall ? 11.5f : 10f;

        v.setTextViewTextSize(R.id.widget_volt, TypedValue.COMPLEX_UNIT_SP, valFontSize);
        v.setTextViewTextSize(R.id.widget_cur, TypedValue.COMPLEX_UNIT_SP, valFontSize);
        v.setTextViewTextSize(R.id.widget_power, TypedValue.COMPLEX_UNIT_SP, valFontSize);

        v.setTextViewTextSize(R.id.widget_soc, TypedValue.COMPLEX_UNIT_SP, socFontSize);

        v.setTextViewTextSize(R.id.widget_energy, TypedValue.COMPLEX_UNIT_SP, detailFontSize);
        v.setTextViewTextSize(R.id.widget_weather, TypedValue.COMPLEX_UNIT_SP, detailFontSize);
        // The time shows when this render ran, not when the telemetry was taken.
        v.setTextViewText(R.id.widget_time, new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
        // An empty weather line leaves the layout's own text in the weather view.
        if (!TextUtils.isEmpty(weatherLine)) {
            v.setTextViewText(R.id.widget_weather, weatherLine);
        }

        // With no telemetry, every value gets a placeholder and the meta line shows err, or a
        // retry hint when err is null. The early return skips the branches below.
        if (m == null) {
            v.setTextViewText(R.id.widget_badge, "未連線");
            v.setTextColor(R.id.widget_badge, Color.parseColor("#FCA5A5"));
            v.setTextViewText(R.id.widget_volt, "-- V");
            v.setTextViewText(R.id.widget_bestv, "最佳 --V");

            v.setTextViewText(R.id.widget_cur, "-- mA");
            v.setTextViewText(R.id.widget_peaki, "最大 --mA");

            v.setTextViewText(R.id.widget_power, "-- mW");
            v.setTextViewText(R.id.widget_peakp, "峰值 --mW");

            v.setTextViewText(R.id.widget_batv, "🔋 18650  -- V");
            v.setTextViewText(R.id.widget_soc, "--%");
            v.setProgressBar(R.id.widget_bar, 100, 0, false);
            v.setTextViewText(R.id.widget_bat_meta, err != null ? err : "點 ↻ 立即重試");
            v.setTextViewText(R.id.widget_energy, "⚡ 累計 -- mAh / -- mWh  ｜  🌱 減碳 0.0000 g CO₂");
            return v;
        }

        // When not both connected and holding data, the else branch sets only the badge and meta
        // text. The value views keep their layout text.
        if (m.connected && m.hasData) {
            boolean usb = "USB".equals(m.mode);
            v.setTextViewText(R.id.widget_badge, usb ? "USB 快充" : "SOL 太陽能");
            v.setTextColor(R.id.widget_badge, Color.parseColor(usb ? "#7DD3FC" : "#FDE047"));

            v.setTextViewText(R.id.widget_volt, String.format(Locale.US, "%.2f V", m.genV));
            v.setTextViewText(R.id.widget_bestv, String.format(Locale.US, "最佳 @%.2fV", m.bestV));

            v.setTextViewText(R.id.widget_cur, String.format(Locale.US, "%.1f mA", m.curMa));
            v.setTextViewText(R.id.widget_peaki, String.format(Locale.US, "最大 %.0fmA", m.peakI));

            v.setTextViewText(R.id.widget_power, Math.round(m.powMw) + " mW");
            v.setTextViewText(R.id.widget_peakp, String.format(Locale.US, "峰值 %dmW", Math.round(m.peakP)));

            if (!m.hasBat) {
                v.setTextViewText(R.id.widget_batv, "🔋 18650  未偵測");
                v.setTextViewText(R.id.widget_soc, "NO BAT");
                v.setTextColor(R.id.widget_soc, Color.parseColor("#F87171"));
                v.setProgressBar(R.id.widget_bar, 100, 0, false);
                v.setTextViewText(R.id.widget_bat_meta, "⚠ 請檢查 18650 電池是否裝妥");
            } else {
                // SOC is clamped for display and the bar, so 104.2 becomes 100 and -3 becomes 0.
                double s = Math.max(0.0, Math.min(100.0, m.soc));
                v.setTextViewText(R.id.widget_batv, String.format(Locale.US, "🔋 18650  %.3f V", m.batV));
                // The full flag forces "100%" and blue. Otherwise the colour is red below 15,
                // yellow below 50 and green from 50; for example, 42.6 shows yellow and fills the
                // bar to 43.
                v.setTextViewText(R.id.widget_soc, m.full ? "100%" : String.format(Locale.US, "%.1f%%", s));
                String socColor = m.full ? "#7DD3FC" : (s < 15 ? "#F87171" : (s < 50 ? "#FDE047" : "#6EE7B7"));
                v.setTextColor(R.id.widget_soc, Color.parseColor(socColor));
                v.setProgressBar(R.id.widget_bar, 100, (int) Math.round(s), false);

                String batMeta = TextUtils.isEmpty(m.eta) ? "電量監測中" : m.eta;
                // The health suffix is added only when both ESR and SOH are positive.
                if (m.esr > 0 && m.soh > 0) {
                    batMeta += String.format(Locale.US, " ｜ 🩺 SOH %d%% (%dmΩ)", m.soh, m.esr);
                }
                v.setTextViewText(R.id.widget_bat_meta, batMeta);
            }

            // The energy total is scaled by a fixed factor, so 2000 mWh gives 0.988 and prints as
            // 0.9880 g.
            double co2Grams = m.mwh * 0.000494;
            v.setTextViewText(R.id.widget_energy,
                    String.format(Locale.US, "⚡ 累計 %.1f mAh (%d mWh)  ｜  🌱 減碳 %.4f g CO₂", m.mah, Math.round(m.mwh), co2Grams));
        } else {
            v.setTextViewText(R.id.widget_badge, "等待數據");
            v.setTextColor(R.id.widget_badge, Color.parseColor("#FDE047"));
            v.setTextViewText(R.id.widget_bat_meta, "電腦已連線，等待 Arduino 傳回數據...");
        }
        return v;
    }
}
