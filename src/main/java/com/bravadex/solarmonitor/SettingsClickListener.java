/*
 * Click listener that holds the activity, a dialog, an input field and several shared arrays, and
 * forwards them all with the clicked view to one MainActivity method.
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
    public final int[] intsA;
    public final boolean[] flagsA;
    public final boolean[] flagsB;
    public final boolean[] flagsC;
    public final boolean[] flagsD;
    public final Dialog dialog;
    public final EditText input;
    public final boolean[] flagsE;
    public final boolean[] flagsF;
    public final int[] intsB;
    public final int[] intsC;

    public SettingsClickListener(MainActivity activity, int[] intsA, boolean[] flagsA, boolean[] flagsB, boolean[] flagsC, boolean[] flagsD, Dialog dialog, EditText input, boolean[] flagsE, boolean[] flagsF, int[] intsB, int[] intsC) {
        this.activity = activity;
        this.intsA = intsA;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
        this.flagsC = flagsC;
        this.flagsD = flagsD;
        this.dialog = dialog;
        this.input = input;
        this.flagsE = flagsE;
        this.flagsF = flagsF;
        this.intsB = intsB;
        this.intsC = intsC;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in the constructor's order, with the clicked view last, so any change
        // to the activity method's signature must be matched here.
        activity._lambda$showSettingsDialog$90$com_bravadex_solarmonitor_MainActivity(intsA, flagsA, flagsB, flagsC, flagsD, dialog, input, flagsE, flagsF, intsB, intsC, view);
    }
}
