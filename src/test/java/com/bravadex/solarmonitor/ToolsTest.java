package com.bravadex.solarmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Jobs 8 to 12: weather, EEPROM history, CSV export, report-card sharing, app update. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppTestBase {

    /**
     * Builds the activity without the launcher intent.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    private static File apkFile() throws Exception {
        // 150000 pseudo-random bytes from a fixed seed, so every call writes the same content. The
        // tests compare the downloaded file against it byte for byte.
        byte[] bytes = new byte[150000];
        new Random(7).nextBytes(bytes);
        File f = File.createTempFile("update", ".apk");
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void weatherFromPcIsShownAndSavedForTheWidget() throws Exception {
        usePc(true);
        prefs().edit().putString("cwa_county", "臺南市").commit();
        String shown = waitFor(root(launch()), "🏛 臺南市 ｜ 觀測");
        assertTrue(shown, shown.contains("📈 06–18 時日照 W/m²：06:") && shown.contains("🌅 日出 06:"));
        // The weather line is also saved in preferences for the widget, prefixed with the county
        // it came from.
        assertTrue(prefs().getString("widget_weather_line", ""), prefs().getString("widget_weather_line", "").startsWith("🏛 氣象署(臺南市)"));
    }

    @Test
    public void weatherFallsBackToCwaThenShowsNoWeather() throws Exception {
        usePc(true);
        // "火星" is in no county table, and the shown result is 臺北市's observations from the weather
        // host.
        prefs().edit().putString("cwa_county", "火星").commit();
        MainActivity a = launch();
        String shown = waitFor(root(a), "🏛 臺北市");
        assertTrue(shown, shown.contains("臺北市 ") && shown.contains("°C（體感"));
        String port = System.getProperty("https.proxyPort");
        // Pointing the proxy at port 9 makes every outside request fail. The finally block
        // restores it because system properties are shared by every later test in the JVM.
        System.setProperty("https.proxyPort", "9");
        try {
            find(root(a), "↻ 中央氣象署日照").performClick();
            assertTrue(waitFor(root(a), "目前無法取得天氣資料").contains("目前無法取得天氣資料"));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void eepromBatchesAreListedAndCharted() throws Exception {
        usePc(true);
        // Only created, not started or resumed. loadEeprom is called directly, and the activity
        // must show the no-batches message.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).create().get();
        empty.loadEeprom();
        assertTrue(waitFor(root(empty), "EEPROM 中沒有任何紀錄批次").contains("EEPROM 中沒有任何紀錄批次"));
        MainActivity a = launch();
        waitFor(root(a), "● 已連線");
        find(root(a), "📥 EEPROM 紀錄").performClick();
        String shown = waitFor(root(a), "個批次");
        assertTrue(shown, shown.contains("、1 個批次") && shown.contains("電池 #1（"));
        // The count in the batch summary must equal the rows loaded into selectedBatch.
        assertTrue(a.selectedBatch.rows.size() > 0 && shown.contains("電池 #1：" + a.selectedBatch.rows.size() + " 筆紀錄"));
        // Takes the middle row's number, for example "#12 ", and touches the chart until that
        // row's readout appears.
        String row = "#" + a.selectedBatch.rows.get(a.selectedBatch.rows.size() / 2).no + " ";
        assertTrue(touchFor(root(a), find(root(a), EepromChartView.class), row).contains(row));
    }

    @Test
    public void csvIsSavedWithTheLoggedRowsAndFailureShown() throws Exception {
        usePc(true);
        MainActivity a = launch();
        waitFor(root(a), "● 已連線");
        find(root(a), "📄 匯出 CSV").performClick();
        assertTrue(waitFor(root(a), "✓ 已匯出").contains("✓ 已匯出 SolarMonitor_"));
        // files[0] assumes the export left exactly one file in the app's Downloads folder.
        File[] files = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        String csv = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The header must match exactly and the first data row must be number 1. The shown result
        // must state the file's real size in bytes.
        assertTrue(csv, csv.startsWith("no,time,genV,curMa,powMw,hasBat,batV,soc\n1,") && texts(root(a)).contains(files[0].length() + " bytes"));
        // With the PC gone the export cannot fetch its rows, so it must report failure instead of
        // writing a file.
        pc.stop();
        find(root(a), "📄 匯出 CSV").performClick();
        assertTrue(waitFor(root(a), "✗ CSV 匯出失敗").contains("✗ CSV 匯出失敗"));
    }

    private static Intent nextShared(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Each share starts a chooser, and the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void liveAndBatchCardsAreSharedAsPng() throws Exception {
        usePc(true);
        MainActivity a = launch();
        waitFor(root(a), "● 已連線");
        find(root(a), "📤 分享報告卡").performClick();
        File png = new File(a.getCacheDir(), "SolarReport_share.png");
        // Both shares write the same cache file, so the live card's size is read before the batch
        // card overwrites it.
        long liveSize = png.length();
        find(root(a), "📥 EEPROM 紀錄").performClick();
        waitFor(root(a), "個批次");
        find(root(a), "🖼 分享批次圖").performClick();
        // Consumes the two started choosers in order, live card first. Both must send a PNG
        // through the same provider URI with read permission granted.
        for (Intent send : new Intent[]{nextShared(a), nextShared(a)}) {
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/png", send.getType());
            assertEquals(ApkFileProvider.getSharePngUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        assertTrue(liveSize > 0 && png.length() > 0);
    }

    private static Intent waitForInstaller(MainActivity a) throws InterruptedException {
        // Each round runs waitFor, which loops until "下載中 100%" shows or 10 s pass. Once it shows,
        // the remaining rounds return at once, so the loop ends when the installer intent starts
        // or the rounds run out.
        for (int i = 0; i < 100 && shadowOf(a).peekNextStartedActivity() == null; i++) waitFor(root(a), "下載中 100%");
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void updateFromPcDownloadsToTheInstallerOrIsUpToDate() throws Exception {
        File apk = apkFile();
        // The PC offers code 1, version 1.0.0, and the check must report up to date; later it
        // offers code 2 and the app must offer the update.
        usePc(true).offerApk(apk, 1, "1.0.0");
        MainActivity a = launch();
        find(root(a), "⬆ 檢查更新").performClick();
        assertTrue(waitFor(root(a), "✓ 已是最新版本").contains("✓ 已是最新版本 v1.0.0"));
        pc.offerApk(apk, 2, "1.0.1");
        find(root(a), "⬆ 檢查更新").performClick();
        waitFor(root(a), "發現新版本 v1.0.1");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer dialog names the PC as the source.
        assertTrue(shadowOf(offer).getMessage().toString().contains("來源 PC"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = waitForInstaller(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(ApkFileProvider.getUpdateApkUri(), install.getData());
        // The cached download must be byte-identical to the offered file.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(a.getCacheDir(), "SolarMonitor_update.apk").toPath()));
        assertTrue(texts(root(a)).contains("下載中 100%"));
    }

    @Test
    public void updateFallsBackToTheUpdateHostAndDownloadFailureIsShown() throws Exception {
        File apk = apkFile();
        usePc(true);
        outside.offerApk(apk, 3, "1.1.0");
        MainActivity a = launch();
        // The first pass downloads successfully. The second withdraws the outside offer after the
        // dialog appears but before it is accepted, so the download request gets a 404.
        for (boolean fail : new boolean[]{false, true}) {
            find(root(a), "⬆ 檢查更新").performClick();
            waitFor(root(a), "發現新版本 v1.1.0");
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(offer).getMessage().toString().contains("來源 Cloudflare"));
            if (fail) outside.offerApk(null, 0, "");
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (fail) {
                assertTrue(waitFor(root(a), "✗ 下載失敗").contains("✗ 下載失敗：HTTP 404"));
            } else {
                assertEquals(ApkFileProvider.getUpdateApkUri(), waitForInstaller(a).getData());
                assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(a.getCacheDir(), "SolarMonitor_update.apk").toPath()));
            }
        }
    }
}
