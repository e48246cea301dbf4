package com.bravadex.solarmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 1 to 7: start, live dashboard, demo mode, settings, device commands, background service, widget. */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends AppTestBase {

    /**
     * Uses the package's own launcher intent, so the manifest's launcher entry is what opens the
     * activity. setup() runs create, start and resume, so the views are attached and the first
     * poll can start.
     */
    private static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void launcherOpensDashboardWithServerReadings() throws Exception {
        usePc(true);
        MainActivity a = launch();
        String shown = waitFor(root(a), "● 已連線");
        // The content view's first child must be a ViewGroup whose own first child is the aurora
        // backdrop, so the backdrop sits behind every other view.
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup);
        assertTrue(((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)
                instanceof LiquidGlassDrawables.AuroraBackdropView);
        // The whole shown text is the failure message, so a failing run prints what the dashboard
        // actually showed.
        assertTrue(shown, shown.contains("SOL 太陽能 ｜ 批次 #1") && shown.contains("☀ 發電 ") && shown.contains("🔋 3.")
                && shown.contains("🩺 內阻 120 mΩ ｜ SOH 95%"));
        // Keeps touching the middle of the chart until its touch readout "觸碰點：" appears anywhere
        // in the window.
        assertTrue(touchFor(root(a), find(root(a), SolarChartView.class), "觸碰點：").contains("觸碰點："));
    }

    @Test
    public void dashboardShowsNoBatteryThenLostConnection() throws Exception {
        usePc(false);
        MainActivity a = launch();
        assertTrue(waitFor(root(a), "未偵測到").contains("🔋 未偵測到 18650 電池"));
        // Stopping the PC while the activity keeps polling must turn the status line into the
        // lost-connection warning; waitFor keeps the looper running so the next poll reaches the
        // closed port.
        pc.stop();
        assertTrue(waitFor(root(a), "連線中斷").contains("⚠ 連線中斷"));
    }

    @Test
    public void demoModeNeedsNoServerAndNoServerIsShown() throws Exception {
        // No server_url is saved in this test, so the first launch shows the not-configured hint
        // rather than an error.
        assertTrue(waitFor(root(launch()), "尚未設定").contains("⚙ 尚未設定電腦連線"));
        prefs().edit().putBoolean("demo_mode", true).commit();
        // A second activity is launched after demo_mode is saved, so that the new value is read at
        // start.
        assertTrue(waitFor(root(launch()), "展示模式").contains("（展示模式）"));
    }

    private static Dialog openSettings(MainActivity a) {
        // Calls the activity's method directly and takes ShadowDialog's most recent dialog. This
        // relies on showSettingsDialog showing the settings dialog last.
        a.showSettingsDialog();
        return ShadowDialog.getLatestDialog();
    }

    private static EditText input(Dialog d) {
        View v = d.getWindow().getDecorView();
        // Walks content, then child 0, child 0 and child 1. This ties the helper to the dialog's
        // layout, where the address EditText is the second child of the inner container; any other
        // layout gives a ClassCastException or a wrong view.
        return (EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1);
    }

    private static void save(Dialog d) {
        // Clicks the first TextView, Buttons included, whose text is exactly "儲存".
        find(d.getWindow().getDecorView(), "儲存").performClick();
    }

    @Test
    public void settingsSaveNormalizesAddressAndRefusesEmpty() throws Exception {
        MainActivity a = launch();
        Dialog d = openSettings(a);
        input(d).setText("");
        save(d);
        // An empty address must neither save server_url nor close the dialog.
        assertTrue(!prefs().contains("server_url") && d.isShowing());
        find(d.getWindow().getDecorView(), "臺南市").performClick();
        // The county is picked before saving so that both values are written by a single save. The
        // address has no scheme and a trailing slash.
        input(d).setText("192.168.0.9:8765/");
        save(d);
        assertEquals("http://192.168.0.9:8765", prefs().getString("server_url", ""));
        assertEquals("臺南市", prefs().getString("cwa_county", ""));
        assertTrue(!d.isShowing());
    }

    @Test
    public void pickedImageBecomesTheBackdrop() throws Exception {
        Bitmap picked = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap with one colour, RGB(230, 90, 20), so any pixel of the scaled
        // image has that colour.
        picked.eraseColor(Color.rgb(230, 90, 20));
        File png = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = launch();
        Dialog d = openSettings(a);
        // A non-empty address is needed, because save refuses an empty one and would leave the
        // backdrop choice unsaved.
        input(d).setText("127.0.0.1:9");
        // Preset 5 is the entry that opens the image picker, as the next line checks.
        find(d.getWindow().getDecorView(), LiquidGlassDrawables.BG_PRESET_NAMES[5]).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Feeds the file's URI back as the picker's result, the same as a user choosing it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        save(d);
        assertEquals(5, prefs().getInt("bg_preset", 0));
        View backdrop = find(root(a), LiquidGlassDrawables.AuroraBackdropView.class);
        Bitmap shot = Bitmap.createBitmap(backdrop.getWidth(), backdrop.getHeight(), Bitmap.Config.ARGB_8888);
        backdrop.draw(new Canvas(shot));
        int c = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // The checked pixel is the centre of the backdrop. The picked colour (230, 90, 20) passes
        // with margin for any tint or scaling the backdrop adds. The hex value is printed on
        // failure.
        assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 60);
    }

    @Test
    public void pairingCodeConnectsAndUnknownCodeIsShown() throws Exception {
        pc = new com.bravadex.solarmonitor.stubs.PcService(0, true, 60, false);
        String code = pc.publishPairing();
        MainActivity a = launch();
        Dialog d = openSettings(a);
        // Chooses a six-digit code that cannot be the published one. If the published code is
        // "000000", it uses "000001".
        input(d).setText(code.equals("000000") ? "000001" : "000000");
        save(d);
        // Polls for up to 5 s. idle() runs the tasks that are already due without moving the
        // clock, which lets the background lookup post its toast.
        for (int i = 0; i < 50 && !String.valueOf(ShadowToast.getTextOfLatestToast()).contains("找不到代碼"); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains("找不到代碼"));
        assertTrue(!prefs().contains("server_url") && d.isShowing());
        // The published code is typed with a space after the third digit, for example "123 456",
        // and save must still accept it.
        input(d).setText(code.substring(0, 3) + " " + code.substring(3));
        save(d);
        assertTrue(waitFor(root(a), "● 已連線").contains("● 已連線"));
        assertEquals("http://127.0.0.1:" + pc.port(), prefs().getString("server_url", ""));
    }

    @Test
    public void commandsSwitchTheMode() throws Exception {
        usePc(true);
        MainActivity a = launch();
        waitFor(root(a), "● 已連線");
        find(root(a), "USB 快充").performClick();
        assertTrue(waitFor(root(a), "✓ 已切換為 USB").contains("✓ 已切換為 USB"));
        assertTrue(waitFor(root(a), "USB 快充 ｜ 批次").contains("USB 快充 ｜ 批次"));
    }

    @Test
    public void backgroundMonitoringStartsAndStopsTheService() throws Exception {
        MainActivity a = launch();
        // Runs twice: the first save ticks the background box ("☐" before the click) and starts
        // the service; the second unticks it ("☑") and stops it. Both passes assert the service
        // action.
        for (String action : new String[]{SolarMonitorService.ACTION_START, SolarMonitorService.ACTION_STOP}) {
            Dialog d = openSettings(a);
            input(d).setText("127.0.0.1:9");
            find(d.getWindow().getDecorView(), (action.equals(SolarMonitorService.ACTION_START) ? "☐" : "☑") + " 背景監測與推播").performClick();
            save(d);
            // getNextStartedService consumes the intent, so each pass sees only its own start or
            // stop.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(action, started.getAction());
            assertEquals(SolarMonitorService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void stoppedServiceLeavesNoStatusFromAFetchInFlight() throws Exception {
        // The socket accepts but never answers, so the service's fetch stays blocked mid-request.
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) {
            prefs().edit().putString("server_url", "127.0.0.1:" + slow.getLocalPort()).commit();
            org.robolectric.android.controller.ServiceController<SolarMonitorService> service =
                    Robolectric.buildService(SolarMonitorService.class).create().startCommand(0, 1);
            // Accepting here ensures the fetch is in flight before the service is destroyed.
            java.net.Socket fetch = slow.accept();
            service.destroy();
            // Closing the connection after destroy lets the blocked fetch finish. Any status it
            // posted now would be a leftover.
            fetch.close();
            // Waits up to 5 s for the "SolarBgMonitor" thread to end, so a late notification would
            // already be counted.
            for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SolarBgMonitor")); i++) Thread.sleep(100);
        }
        assertEquals(0, shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void widgetRefreshesOpensTheAppAndTakesPushes() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(SolarWidgetProvider.class, R.layout.widget_solar);
        // Before any app data exists the widget shows the "請先打開 App" prompt and a "-- V"
        // placeholder for the battery.
        assertTrue(waitFor(shadowOf(mgr).getViewFor(id), "請先打開 App").contains("🔋 18650  -- V"));
        usePc(false);
        shadowOf(mgr).getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        assertTrue(waitFor(shadowOf(mgr).getViewFor(id), "🔋 18650  未偵測").contains("🔋 18650  未偵測"));
        shadowOf(mgr).getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Replaces the PC with one that has a battery. The widget gets the voltage only because
        // the launched app pushes readings to it, not from a refresh.
        pc.stop();
        usePc(true);
        waitFor(root(launch()), "● 已連線");
        assertTrue(texts(shadowOf(mgr).getViewFor(id)).contains("🔋 18650  3."));
        android.os.Bundle small = new android.os.Bundle();
        // Reports a small widget size of 110 by 80. idle() runs the options-changed handling,
        // after which the voltage tile and battery box must be GONE.
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
        mgr.updateAppWidgetOptions(id, small);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, shadowOf(mgr).getViewFor(id).findViewById(R.id.widget_tile_v).getVisibility());
        assertEquals(View.GONE, shadowOf(mgr).getViewFor(id).findViewById(R.id.widget_bat_box).getVisibility());
    }
}
