/*
 * Runnable that, when run, passes its stored views, ints, flag and engine to the MainActivity
 * method named in run.
 */
package com.bravadex.solarmonitor;

import android.widget.TextView;

public final class SettingsRefreshRunnable implements Runnable {

    public final MainActivity activity;
    public final TextView[] views;
    public final int[] ints;
    public final boolean flag;
    public final LiquidGlassDrawables.GlassBackdropEngine engine;

    public SettingsRefreshRunnable(MainActivity activity, TextView[] views, int[] ints, boolean flag, LiquidGlassDrawables.GlassBackdropEngine engine) {
        this.activity = activity;
        this.views = views;
        this.ints = ints;
        this.flag = flag;
        this.engine = engine;
    }

    @Override
    public final void run() {
        // Hands all four fields straight to the activity, which does the actual work.
        activity._lambda$showSettingsDialog$86$com_bravadex_solarmonitor_MainActivity(views, ints, flag, engine);
    }
}
