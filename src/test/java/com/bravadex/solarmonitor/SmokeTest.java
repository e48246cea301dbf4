package com.bravadex.solarmonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravadex.solarmonitor.stubs.PcService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    private PcService pc;

    @After
    public void stop() {
        if (pc != null) pc.stop();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private String runDashboard() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30 && !texts(a.getWindow().getDecorView()).contains("已連線"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void dashboardShowsServerReadings() throws Exception {
        pc = new PcService(0, true, 60, false);
        RuntimeEnvironment.getApplication().getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + pc.port()).commit();
        String shown = runDashboard();
        assertTrue(shown, shown.contains("已連線") && shown.contains("SOL 太陽能") && shown.contains("🔋 3."));
    }

    @Test
    public void noBatteryIsShown() throws Exception {
        pc = new PcService(0, false, 0, false);
        RuntimeEnvironment.getApplication().getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + pc.port()).commit();
        assertTrue(runDashboard().contains("未偵測到 18650 電池"));
    }

    @Test
    public void demoModeNeedsNoServer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("demo_mode", true).commit();
        assertTrue(runDashboard().contains("展示模式"));
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void settingsSaveNormalizesAddressAndRefusesEmpty() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.showSettingsDialog();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        android.widget.EditText input = (android.widget.EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1);
        input.setText("");
        find(root, "儲存").performClick();
        android.content.SharedPreferences sp = a.getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE);
        assertTrue(!sp.contains("server_url") && d.isShowing());
        input.setText("192.168.0.9:8765/");
        find(root, "儲存").performClick();
        assertTrue(sp.getString("server_url", "").equals("http://192.168.0.9:8765") && !d.isShowing());
    }

    @Test
    public void noServerSetIsShown() throws Exception {
        assertTrue(runDashboard().contains("尚未設定電腦連線"));
    }
}
