package com.bravadex.solarmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravadex.solarmonitor.stubs.OutsideHosts;
import com.bravadex.solarmonitor.stubs.PcService;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Shared by the app tests: the PC stand-in, the outside-host stand-in reached through the JVM's proxy settings, and view helpers.
 * All run under native graphics, as the app draws, in one sandbox: a second one would start a second outside-host stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static OutsideHosts outside;
    PcService pc;

    @BeforeClass
    public static void startOutsideHosts() throws Exception {
        if (outside != null) return;
        outside = new OutsideHosts(0, new File("target/outside-hosts"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(outside.port()));
        System.setProperty("javax.net.ssl.trustStore", outside.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void stopPc() {
        if (pc != null) pc.stop();
        outside.offerApk(null, 0, "");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE);
    }

    /** Starts the PC stand-in and saves its address as the app's server. */
    PcService usePc(boolean hasBat) throws Exception {
        pc = new PcService(0, hasBat, 60, false);
        prefs().edit().putString("server_url", "http://127.0.0.1:" + pc.port()).commit();
        return pc;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** Puts a finger down in the middle of the view, again while the looper runs, until the root shows the text or 10 s pass. */
    static String touchFor(View root, View v, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !texts(root).contains(text); i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return texts(root);
    }

    /** Runs the main looper (and the app's worker threads) until the view shows the text, or 10 s pass; returns what it shows. */
    static String waitFor(View root, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !texts(root).contains(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return texts(root);
    }
}
