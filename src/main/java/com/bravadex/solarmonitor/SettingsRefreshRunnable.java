/*
 * Refreshes one option row of the settings dialog: run passes the row's views, its selected index,
 * whether the row picks backdrop presets, and the engine to MainActivity.refreshOptionRow.
 */
package com.bravadex.solarmonitor;

import android.widget.TextView;

public final class SettingsRefreshRunnable implements Runnable {

    public final MainActivity activity;
    public final TextView[] views;
    public final int[] selected;
    public final boolean isPreset;
    public final LiquidGlassDrawables.GlassBackdropEngine engine;

    public SettingsRefreshRunnable(MainActivity activity, TextView[] views, int[] selected, boolean isPreset, LiquidGlassDrawables.GlassBackdropEngine engine) {
        this.activity = activity;
        this.views = views;
        this.selected = selected;
        this.isPreset = isPreset;
        this.engine = engine;
    }

    @Override
    public final void run() {
        // Hands all four fields straight to the activity, which does the actual work.
        activity.refreshOptionRow(views, selected, isPreset, engine);
    }
}
