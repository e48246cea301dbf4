/*
 * Runs the app once outside the assertions, for a look at the result. With -Dserver set, it saves
 * that address as the server; without it, it turns on demo mode. It then launches MainActivity,
 * polls about six seconds, prints every text in the window and saves the drawn window as
 * target/dashboard.png.
 */
package com.bravadex.solarmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** The README's start: launches MainActivity through its launcher intent, polls for a few seconds, prints the dashboard and writes target/dashboard.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server", "");
        app.getSharedPreferences("solar_monitor_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", SolarApiClient.normalizeUrl(server)).putBoolean("demo_mode", server.isEmpty()).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Sixty 100 ms rounds, about 6 s, with real sleep for the app's worker threads and looper
        // time for its main-thread posts.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = a.getWindow().getDecorView();
        System.out.println(AppTestBase.texts(root));
        // The bitmap takes the decor view's laid-out size, which comes from setup() above.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/dashboard.png");
    }
}
