/*
 * The settings dialog's save button. It holds the activity, the dialog, the address field and the
 * dialog's choices, and forwards them all with the clicked view to MainActivity.saveSettings.
 */
package com.bravadex.solarmonitor;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

public final class SettingsClickListener implements View.OnClickListener {

    /**
     * The arrays are kept as references, not copies, so the activity method sees the current
     * contents at click time and can change them for other holders.
     */
    public final MainActivity activity;
    public final int[] countyIdx;
    public final boolean[] demo;
    public final boolean[] showV;
    public final boolean[] showI;
    public final boolean[] showP;
    public final Dialog dialog;
    public final EditText input;
    public final boolean[] dark;
    public final boolean[] bgMonitor;
    public final int[] preset;
    public final int[] presetAtOpen;

    public SettingsClickListener(MainActivity activity, int[] countyIdx, boolean[] demo, boolean[] showV, boolean[] showI, boolean[] showP, Dialog dialog, EditText input, boolean[] dark, boolean[] bgMonitor, int[] preset, int[] presetAtOpen) {
        this.activity = activity;
        this.countyIdx = countyIdx;
        this.demo = demo;
        this.showV = showV;
        this.showI = showI;
        this.showP = showP;
        this.dialog = dialog;
        this.input = input;
        this.dark = dark;
        this.bgMonitor = bgMonitor;
        this.preset = preset;
        this.presetAtOpen = presetAtOpen;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in the constructor's order, with the clicked view last, so any change
        // to the activity method's signature must be matched here.
        activity.saveSettings(countyIdx, demo, showV, showI, showP, dialog, input, dark, bgMonitor, preset, presetAtOpen, view);
    }
}
