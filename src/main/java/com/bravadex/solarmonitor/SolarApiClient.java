/*
 * Fetches telemetry, stored log data, app updates and weather over HTTP, and turns the JSON or
 * script responses into plain data holders for the UI. A six-digit pairing code is first resolved
 * to a base URL through an ntfy topic. That URL goes through normalizeUrl and is reused by
 * fetchTelemetry, sendCommand, fetchEeprom, downloadCsv, the version checks and the APK download,
 * all of which end in one of the two private GET helpers. Weather asks the PC service first and,
 * if that fails, builds the result from CWA script files and Open-Meteo. Demo methods return the
 * same holders without any network, and nextDemoTelemetry keeps a rolling history in instance
 * state, so demo calls on one instance share that history.
 */
package com.bravadex.solarmonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Telemetry API client for the PC-side service, with pairing-code lookup via ntfy.sh,
 * OTA update download and weather data.
 */
public class SolarApiClient {

    /* Pairing codes are resolved through an ntfy.sh topic made of the prefix and the 6-digit code;
     * the PC side publishes its connection URL there. */
    public static final String CLOUDFLARE_OTA_BASE = "https://update-host.example";
    private static final String PAIRING_TOPIC_PREFIX = "solarmon-code-v1-";

    /**
     * Holds one /api/data snapshot; the field initializers match the defaults fetchTelemetry
     * passes to each opt call, so a missing key reads the same as a fresh object.
     */
    public static class Telemetry {
        public boolean connected;
        public boolean hasData;
        public int session = 1;
        public String time = "--";
        public String mode = "SOL";
        public double genV;
        public double curMa;
        public double powMw;
        public boolean hasBat;
        public double batV;
        public double soc;
        public double mah;
        public double mwh;
        public double peakP;
        public double bestV;
        public double peakI;
        public double a0;
        public int spr;
        public int nz;
        public boolean full;
        public double batMax = 4.18;
        public String grade = "";
        public String eta = "";
        public int esr = -1;
        public int soh = -1;
        public String sohGrade = "";
        /**
         * Filled either from the hist array in fetchTelemetry or from a copy of the rolling demo
         * window in nextDemoTelemetry.
         */
        public final List<HistPoint> hist = new ArrayList<>();
    }

    /**
     * Immutable chart sample; values arrive as doubles and are narrowed to float when built.
     */
    public static class HistPoint {
        public final float genV;
        public final float curMa;
        public final float powMw;
        public HistPoint(float genV, float curMa, float powMw) {
            this.genV = genV;
            this.curMa = curMa;
            this.powMw = powMw;
        }
    }

    /**
     * fetchEeprom takes totalRows as the server sends it and does not recount it from batches,
     * while buildDemoEeprom sets it from the row count.
     */
    public static class EepromResponse {
        public boolean connected;
        public int totalRows;
        public final List<EepromBatch> batches = new ArrayList<>();
    }

    public static class EepromBatch {
        public int id;
        public final List<EepromRow> rows = new ArrayList<>();
    }

    public static class EepromRow {
        public int no;
        public String time = "";
        public double genV;
        public double curMa;
        public double powMw;
        /**
         * fetchEeprom defaults this to true when the key is absent, unlike Telemetry.hasBat, which
         * defaults to false.
         */
        public boolean hasBat;
        public double batV;
        public double soc;
    }

    /**
     * Defaults stand whenever a source fails; ok becomes true only if the PC bridge reports ok or
     * at least one direct source yields data.
     */
    public static class CwaWeatherInfo {
        public boolean ok;
        public String county = "\u81fa\u5317\u5e02";
        public String obsTime = "--";
        public String tempC = "--";
        public String feelsC = "--";
        public String rh = "--";
        public String rainMm = "0.0";
        public String sunrise = "06:15";
        public String sunset = "17:10";
        public String cwaTitle = "";
        public String advice = "";
        public double curRadWm2 = 0;
        public int cloudPct = 0;
        public int peakHour = 12;
        public double peakRadWm2 = 0;
        public double estRemMwh = 0;
        public double estRemSocPct = 0;
        public double estDayMwh = 0;
        /**
         * Thirteen slots; the direct path stores hours 6 through 18 at index hour minus 6, and the
         * bridge path copies at most 13 values in order.
         */
        public final double[] hourlyRad = new double[13];
    }

    public static class AppVersionInfo {
        public boolean hasApk;
        public int versionCode;
        public String versionName = "";
        public String notes = "";
        public long size;
        public String source = "Cloudflare";
    }

    /**
     * percent runs from 0 to 100 when a total size is known and is -1 otherwise, in which case
     * totalBytes is zero or negative.
     */
    public interface DownloadProgressListener {
        void onProgress(int percent, long doneBytes, long totalBytes);
    }

    /**
     * Rolling window of the latest 60 demo samples, shared by every nextDemoTelemetry call on this
     * instance.
     */
    private final List<HistPoint> demoHist = new ArrayList<>();
    /**
     * Advances by one per demo sample and drives both the sine wave and the slow battery and
     * counter ramps.
     */
    private int demoTick = 0;

    /* Pairing code extraction: inputs that look like URLs or hosts are not misread as 6-digit codes. */
    public static String extractPairingCode(String raw) {
        // Null and blank input give null rather than throwing, so callers must test the result.
        if (raw == null) return null;
        String text = raw.trim();
        if (text.isEmpty()) return null;
        String lower = text.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://") || text.contains(".")) return null;
        // All non-digits are dropped, so typed spaces or dashes are allowed: "123 456" and
        // "123-456" both become "123456", while seven digits give null.
        String digits = text.replaceAll("[^0-9]", "");
        return digits.length() == 6 ? digits : null;
    }

    public static String formatPairingCode(String code) {
        // Input that is not six characters comes back unchanged and null becomes an empty string,
        // so the result is always printable; "123456" becomes "123 456".
        if (code == null || code.length() != 6) return code == null ? "" : code;
        return code.substring(0, 3) + " " + code.substring(3, 6);
    }

    /**
     * 拉取電腦端在 ntfy.sh 上發布的連線網址。
     * 回傳最新一行 URL, 如找不到任何 URL 則拋例外。 */
    public String resolvePairingCode(String raw) throws Exception {
        // Throws with a message when no six-digit code can be extracted, before any network call
        // is made.
        String code = extractPairingCode(raw);
        if (code == null) {
            throw new Exception("\u8acb\u8f38\u5165 6 \u78bc\u6578\u5b57\u9023\u7dda\u4ee3\u78bc");
        }
        String topic = PAIRING_TOPIC_PREFIX + code;
        // The raw endpoint is polled with since=all, so the body lists the topic's stored messages
        // as text lines.
        String url = "https://ntfy.sh/" + topic + "/raw?poll=1&since=all";
        byte[] body = httpGetBytes(url, 6000);
        String text = new String(body, StandardCharsets.UTF_8);
        String latest = null;
        // Each line starting with a scheme replaces the previous candidate, so the last URL in the
        // body wins and lines without a URL are ignored.
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (l.startsWith("http://") || l.startsWith("https://")) {
                latest = l;
            }
        }
        // Fails with a message that includes the formatted code when no line held a URL.
        if (latest == null || latest.isEmpty()) {
            throw new Exception("\u627e\u4e0d\u5230\u4ee3\u78bc " + formatPairingCode(code)
                    + "\uff08\u8acb\u5148\u5728\u96fb\u8166\u7aef\u9ede\u958b\u300c\u624b\u6a5f\u67e5\u770b\u300d\u986f\u793a\u4ee3\u78bc\uff09");
        }
        // Normalizing removes trailing slashes, so callers can append API paths directly to the
        // returned URL.
        return normalizeUrl(latest);
    }

    /* URL normalize: trim trailing slashes; IPv4 and localhost default to http, everything else to https. */
    public static String normalizeUrl(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        if (text.isEmpty()) return "";
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        String lower = text.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            boolean local = text.matches("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?$")
                || lower.startsWith("localhost");
            text = (local ? "http://" : "https://") + text;
        }
        return text;
    }

    /**
     * Reads the whole body into memory; connect and read use the same timeout, and any non-2xx
     * status throws "HTTP <status>" before the body is read.
     */
    private static byte[] httpGetBytes(String url, int timeoutMs) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);

            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                return out.toByteArray();
            }
        } finally {
            // Disconnect runs on success and on every exception path, including a failed status
            // check.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Network, status and JSON parse errors propagate to the caller; only missing keys fall back
     * to defaults.
     */
    public Telemetry fetchTelemetry(String baseUrl) throws Exception {
        String url = normalizeUrl(baseUrl) + "/api/data";
        byte[] body = httpGetBytes(url, 3000);
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);

        Telemetry telemetry = new Telemetry();
        telemetry.connected = json.optBoolean("connected", false);
        telemetry.hasData = json.optBoolean("hasData", false);
        telemetry.session = json.optInt("session", 1);
        telemetry.time = json.optString("time", "--");
        telemetry.mode = json.optString("mode", "SOL");
        telemetry.genV = json.optDouble("genV", 0);
        telemetry.curMa = json.optDouble("curMa", 0);
        telemetry.powMw = json.optDouble("powMw", 0);
        telemetry.hasBat = json.optBoolean("hasBat", false);
        telemetry.batV = json.optDouble("batV", 0);
        telemetry.soc = json.optDouble("soc", 0);
        telemetry.mah = json.optDouble("mah", 0);
        telemetry.mwh = json.optDouble("mwh", 0);
        telemetry.peakP = json.optDouble("peakP", 0);
        telemetry.bestV = json.optDouble("bestV", 0);
        telemetry.peakI = json.optDouble("peakI", 0);
        telemetry.a0 = json.optDouble("a0", 0);
        telemetry.spr = json.optInt("spr", 0);
        telemetry.nz = json.optInt("nz", 0);
        telemetry.full = json.optBoolean("full", false);
        telemetry.batMax = json.optDouble("batMax", 4.18);
        telemetry.grade = json.optString("grade", "");
        telemetry.eta = json.optString("eta", "");
        telemetry.esr = json.optInt("esr", -1);
        telemetry.soh = json.optInt("soh", -1);
        telemetry.sohGrade = json.optString("sohGrade", "");

        JSONArray hist = json.optJSONArray("hist");
        if (hist != null) {
            for (int i = 0; i < hist.length(); i++) {
                JSONArray point = hist.optJSONArray(i);
                // Entries that are not arrays or hold fewer than three values are skipped rather
                // than failing the whole snapshot, and extra elements are ignored.
                if (point == null || point.length() < 3) continue;
                telemetry.hist.add(new HistPoint(
                    (float) point.optDouble(0, 0),
                    (float) point.optDouble(1, 0),
                    (float) point.optDouble(2, 0)
                ));
            }
        }
        return telemetry;
    }

    public boolean sendCommand(String baseUrl, String command) throws Exception {
        // The command text is appended to the query as given; the result is the server's ok flag,
        // and false when the key is absent.
        String url = normalizeUrl(baseUrl) + "/api/cmd?c=" + command;
        byte[] body = httpGetBytes(url, 3000);
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        return json.optBoolean("ok", false);
    }

    /**
     * Shared by both version sources, which differ only in the source label passed in; missing
     * keys give zero or empty values, such as versionCode 0.
     */
    private AppVersionInfo parseAppVersionJson(byte[] body, String source) throws Exception {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        AppVersionInfo info = new AppVersionInfo();
        info.hasApk = json.optBoolean("hasApk", false);
        info.versionCode = json.optInt("versionCode", 0);
        info.versionName = json.optString("versionName", "");
        info.size = json.optLong("size", 0);
        info.notes = json.optString("notes", "");
        info.source = source;
        return info;
    }

    public AppVersionInfo fetchCloudflareAppVersion() throws Exception {
        // The current time in milliseconds as a query value makes each request URL distinct, so a
        // cache keyed on the URL cannot return an older version file.
        String url = CLOUDFLARE_OTA_BASE + "/app_version.json?t=" + System.currentTimeMillis();
        byte[] body = httpGetBytes(url, 6000);
        return parseAppVersionJson(body, "Cloudflare");
    }

    public AppVersionInfo fetchAppVersion(String baseUrl) throws Exception {
        String url = normalizeUrl(baseUrl) + "/api/app-version";
        byte[] body = httpGetBytes(url, 4000);
        return parseAppVersionJson(body, "PC");
    }

    public void downloadCloudflareApkToFile(File target, long expectedSize,
                                            DownloadProgressListener listener) throws Exception {
        // Uses the same timestamp trick as the version check; expectedSize serves only as a
        // fallback total for progress.
        String url = CLOUDFLARE_OTA_BASE + "/SolarMonitor.apk" + "?t=" + System.currentTimeMillis();
        downloadUrlToFile(url, target, expectedSize, listener);
    }

    public void downloadApkToFile(String baseUrl, File target,
                                  DownloadProgressListener listener) throws Exception {
        String url = normalizeUrl(baseUrl) + "/api/app.apk";
        // Passing 0 as the fallback means progress is known only when the server sends a
        // Content-Length.
        downloadUrlToFile(url, target, 0, listener);
    }

    private void downloadUrlToFile(String url, File target, long fallbackTotal,
                                   DownloadProgressListener listener) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            // The read timeout applies to each blocking read and not to the whole transfer, so a
            // long download only fails if it stalls for 30 seconds.
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            // Identity encoding asks for an uncompressed body, so a Content-Length, when sent,
            // counts the same bytes the loop reads.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);

            long total = connection.getContentLengthLong();
            // getContentLengthLong gives -1 when the header is missing; only then does a positive
            // caller hint replace it, so a server value takes priority.
            if (total <= 0 && fallbackTotal > 0) total = fallbackTotal;

            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                long done = 0;
                int lastPct = -1;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null) {
                        // Example: with a total of 1,000,000, pct is 0 after 8,192 bytes and 1
                        // after 16,384; Math.min holds it at 100 if the body runs past the total.
                        int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                        // Known percentages are reported only when they change, which limits calls
                        // to about 101; with an unknown total pct is -1 and every chunk is
                        // reported.
                        if (pct != lastPct || pct < 0) {
                            lastPct = pct;
                            listener.onProgress(pct, done, total);
                        }
                    }
                }
                out.flush();
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public EepromResponse fetchEeprom(String baseUrl) throws Exception {
        String url = normalizeUrl(baseUrl) + "/api/eeprom";
        byte[] body = httpGetBytes(url, 8000);
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        EepromResponse response = new EepromResponse();
        response.connected = json.optBoolean("connected", false);
        response.totalRows = json.optInt("totalRows", 0);
        JSONArray batches = json.optJSONArray("batches");
        if (batches != null) {
            for (int i = 0; i < batches.length(); i++) {
                JSONObject item = batches.optJSONObject(i);
                if (item == null) continue;
                EepromBatch batch = new EepromBatch();
                // A missing id falls back to position, so the third batch becomes id 3; row
                // numbers fall back the same way with j + 1.
                batch.id = item.optInt("id", i + 1);
                JSONArray rows = item.optJSONArray("rows");
                if (rows != null) {
                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject r = rows.optJSONObject(j);
                        // Entries that are not objects are skipped without failing the batch.
                        if (r == null) continue;
                        EepromRow row = new EepromRow();
                        row.no = r.optInt("no", j + 1);
                        row.time = r.optString("time", "");
                        row.genV = r.optDouble("genV", 0);
                        row.curMa = r.optDouble("curMa", 0);
                        row.powMw = r.optDouble("powMw", 0);
                        row.hasBat = r.optBoolean("hasBat", true);
                        row.batV = r.optDouble("batV", 0);
                        row.soc = r.optDouble("soc", 0);
                        batch.rows.add(row);
                    }
                }
                // Batches left with no usable rows are dropped from the list.
                if (!batch.rows.isEmpty()) response.batches.add(batch);
            }
        }
        return response;
    }

    /**
     * Builds one fixed batch of 11 rows with no network and no instance state, so every call
     * returns equal data.
     */
    public EepromResponse buildDemoEeprom() {
        EepromResponse response = new EepromResponse();
        response.connected = true;
        EepromBatch batch = new EepromBatch();
        batch.id = 1;
        // Demo rows: (gen V, mA, batV, soc).
        double[][] demo = new double[][]{
            {4.78, 395, 3.69, 46.3}, {4.76, 361, 3.74, 56.0}, {4.82, 337, 3.77, 62.3},
            {4.80, 308, 3.81, 68.8}, {4.43, 255, 3.84, 73.7}, {4.28, 156, 3.90, 81.0},
            {4.42, 211, 3.95, 85.9}, {4.36, 78, 3.98, 89.2}, {4.47, 57, 4.01, 91.6},
            {4.50, 29, 4.02, 92.5}, {4.36, 10, 4.03, 93.7},
        };
        for (int i = 0; i < demo.length; i++) {
            EepromRow row = new EepromRow();
            row.no = i + 1;
            int seconds = i * 30;
            // Rows are spaced 30 seconds apart: index 3 is 90 seconds and prints "+01:30".
            row.time = String.format(Locale.US, "+%02d:%02d", seconds / 60, seconds % 60);
            row.genV = demo[i][0];
            row.curMa = demo[i][1];
            // Power is derived rather than stored: 4.78 V times 395 mA is 1888.1, which rounds to
            // 1888.
            row.powMw = Math.round(row.genV * row.curMa);
            row.hasBat = true;
            row.batV = demo[i][2];
            row.soc = demo[i][3];
            batch.rows.add(row);
        }
        response.batches.add(batch);
        response.totalRows = batch.rows.size();
        return response;
    }

    /**
     * Returns the raw CSV bytes unparsed; decoding them is left to the caller.
     */
    public byte[] downloadCsv(String baseUrl) throws Exception {
        String url = normalizeUrl(baseUrl) + "/api/csv";
        return httpGetBytes(url, 6000);
    }

    /* Weather: try the PC-side /api/weather first; if that fails or is not ok, fall back to
       direct requests:
       1. TableData_GT_T_*.js: observation time, temperature, feels-like, humidity, rain, sunrise/sunset
       2. W50_Data.js: forecast title
       3. Open-Meteo by county coordinates: cloud cover and shortwave_radiation W/m² (remaining charge estimate) */
    public static final String[][] CWA_COUNTIES = {
        {"\u81fa\u5317\u5e02", "63", "25.0330", "121.5654"},
        {"\u65b0\u5317\u5e02", "65", "25.0120", "121.4657"},
        {"\u6843\u5712\u5e02", "68", "24.9936", "121.3010"},
        {"\u81fa\u4e2d\u5e02", "66", "24.1477", "120.6736"},
        {"\u81fa\u5357\u5e02", "67", "22.9997", "120.2270"},
        {"\u9ad8\u96c4\u5e02", "64", "22.6273", "120.3014"},
        {"\u57fa\u9686\u5e02", "10017", "25.1276", "121.7392"},
        {"\u65b0\u7af9\u5e02", "10018", "24.8138", "120.9675"},
        {"\u65b0\u7af9\u7e23", "10004", "24.8387", "121.0177"},
        {"\u82d7\u6817\u7e23", "10005", "24.5602", "120.8214"},
        {"\u5f70\u5316\u7e23", "10007", "24.0518", "120.5161"},
        {"\u5357\u6295\u7e23", "10008", "23.9609", "120.9719"},
        {"\u96f2\u6797\u7e23", "10009", "23.7092", "120.4313"},
        {"\u5609\u7fa9\u5e02", "10020", "23.4801", "120.4491"},
        {"\u5609\u7fa9\u7e23", "10010", "23.4518", "120.2555"},
        {"\u5c4f\u6771\u7e23", "10013", "22.6714", "120.4879"},
        {"\u5b9c\u862d\u7e23", "10002", "24.7570", "121.7530"},
        {"\u82b1\u84ee\u7e23", "10015", "23.9872", "121.6015"},
        {"\u81fa\u6771\u7e23", "10014", "22.7583", "121.1444"},
        {"\u6f8e\u6e56\u7e23", "10016", "23.5712", "119.5793"},
        {"\u91d1\u9580\u7e23", "09020", "24.4493", "118.3767"},
        {"\u9023\u6c5f\u7e23", "09007", "26.1505", "119.9499"},
    };

    /**
     * Each CWA_COUNTIES row holds a display name, a station code used in the TableData file name
     * and as the W50 key, then latitude and longitude strings passed to Open-Meteo.
     */
    public CwaWeatherInfo fetchCwaWeather(String baseUrl, String county, boolean refresh) throws Exception {
        // A null or blank county becomes the first table name; otherwise one character is swapped
        // for the form the table uses, so either spelling matches.
        String target = (county == null || county.trim().isEmpty()) ? "\u81fa\u5317\u5e02" : county.trim().replace("\u53f0", "\u81fa");
        // A blank base URL skips the PC bridge entirely and goes straight to the direct sources.
        if (baseUrl != null && !baseUrl.trim().isEmpty()) {
            try {
                String encoded = URLEncoder.encode(target, "UTF-8");
                String url = normalizeUrl(baseUrl) + "/api/weather?county=" + encoded
                    + (refresh ? "&refresh=1" : "");
                byte[] body = httpGetBytes(url, 8000);
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                CwaWeatherInfo bridge = new CwaWeatherInfo();
                bridge.ok = json.optBoolean("ok", false);
                bridge.county = json.optString("county", target);
                bridge.obsTime = json.optString("obsTime", "--");
                bridge.tempC = json.optString("tempC", "--");
                bridge.feelsC = json.optString("feelsC", "--");
                bridge.rh = json.optString("rh", "--");
                bridge.rainMm = json.optString("rainMm", "0.0");
                bridge.sunrise = json.optString("sunrise", "06:15");
                bridge.sunset = json.optString("sunset", "17:10");
                bridge.cwaTitle = json.optString("cwaTitle", "");
                bridge.advice = json.optString("advice", "");
                bridge.curRadWm2 = json.optDouble("curRadWm2", 0);
                bridge.cloudPct = json.optInt("cloudPct", 0);
                bridge.peakHour = json.optInt("peakHour", 12);
                bridge.peakRadWm2 = json.optDouble("peakRadWm2", 0);
                bridge.estRemMwh = json.optDouble("estRemMwh", 0);
                bridge.estRemSocPct = json.optDouble("estRemSocPct", 0);
                bridge.estDayMwh = json.optDouble("estDayMwh", 0);
                JSONArray curve = json.optJSONArray("hourlyRad");
                if (curve != null) {
                    // Copies at most 13 values, so a longer curve cannot overrun the fixed array,
                    // and a shorter one leaves the remaining slots at 0.
                    for (int i = 0; i < Math.min(13, curve.length()); i++) bridge.hourlyRad[i] = curve.optDouble(i, 0);
                }
                // A bridge reply with ok false is discarded just like a network or parse error,
                // and the full direct path runs instead.
                if (bridge.ok) return bridge;
            } catch (Exception bridgeError) {
                /* continue to direct CWA fallback */
            }
        }
        // Matching accepts either the name or the station code; an unknown county falls back to
        // the first row, and info.county then reports that row's name rather than the one
        // requested.
        String[] station = CWA_COUNTIES[0];
        for (String[] item : CWA_COUNTIES) {
            if (item[0].equals(target) || item[1].equals(target)) {
                station = item;
                break;
            }
        }

        CwaWeatherInfo info = new CwaWeatherInfo();
        info.county = station[0];

        /* CWA TableData: observation time, temperature, feels-like, humidity, rain, sunrise/sunset */
        try {
            String tableUrl = "https://www.cwa.gov.tw/Data/js/GT/TableData_GT_T_" + station[1] + ".js";
            byte[] tableBody = httpGetBytes(tableUrl, 7000);
            String tableJs = new String(tableBody, StandardCharsets.UTF_8);
            // Takes the first quoted value under key 'C' as the observation time, turning <br>
            // tags into spaces.
            Matcher tMatcher = Pattern.compile("'C'\\s*:\\s*'([^']+)'").matcher(tableJs);
            if (tMatcher.find()) {
                info.obsTime = tMatcher.group(1).replace("<br>", " ").trim();
            }
            // The keys must appear in exactly this order with no spaces between them; the two F_
            // values are matched but not captured.
            Pattern valuePattern = Pattern.compile("\\{'C_T':'([^']*)','C_AT':'([^']*)','F_T':'[^']*','F_AT':'[^']*','RH':'([^']*)','Rain':'([^']*)','Sunrise':'([^']*)','Sunset':'([^']*)'\\}");
            Matcher vMatcher = valuePattern.matcher(tableJs);
            if (vMatcher.find()) {
                info.tempC = vMatcher.group(1);
                info.feelsC = vMatcher.group(2);
                info.rh = vMatcher.group(3);
                info.rainMm = vMatcher.group(4);
                info.sunrise = vMatcher.group(5);
                info.sunset = vMatcher.group(6);
                info.ok = true;
            }
        } catch (Exception ignored) {}

        /* CWA W50: forecast title for the county */
        try {
            String w50Url = "https://www.cwa.gov.tw/Data/js/fcst/W50_Data.js";
            byte[] w50Body = httpGetBytes(w50Url, 7000);
            String w50Js = new String(w50Body, StandardCharsets.UTF_8);
            // The station code is spliced into the pattern to find that county's Title entry.
            Pattern titlePattern = Pattern.compile("'" + station[1] + "'\\s*:\\s*\\{\\s*'Title'\\s*:\\s*'([^']*)'");
            Matcher tMatcher = titlePattern.matcher(w50Js);
            if (tMatcher.find()) {
                info.cwaTitle = tMatcher.group(1).trim();
                info.ok = true;
            }
        } catch (Exception ignored) {}

        /* Open-Meteo: current cloud cover and shortwave radiation (W/m²); the hourly radiation is
           summed into estimated charge for the whole day and for the rest of the day. */
        try {
            String omUrl = "https://api.open-meteo.com/v1/forecast?latitude=" + station[2]
                + "&longitude=" + station[3]
                + "&current=cloud_cover,shortwave_radiation"
                + "&hourly=shortwave_radiation"
                + "&forecast_days=1&timezone=Asia%2FTaipei";
            byte[] omBody = httpGetBytes(omUrl, 7000);
            JSONObject omJson = new JSONObject(new String(omBody, StandardCharsets.UTF_8));
            JSONObject current = omJson.optJSONObject("current");
            if (current != null) {
                info.cloudPct = current.optInt("cloud_cover", 0);
                info.curRadWm2 = current.optDouble("shortwave_radiation", 0);
            }
            JSONObject hourly = omJson.optJSONObject("hourly");
            JSONArray arr = hourly != null ? hourly.optJSONArray("shortwave_radiation") : null;
            if (arr != null) {
                // peakH starts at 12 and moves only on a strictly greater value, so ties keep the
                // earliest hour and an all-zero day reports 12 with a peak of 0.
                int peakH = 12;
                double peakVal = 0, dayMwh = 0, curHourMwh = 0;
                Calendar cal = Calendar.getInstance();
                // The current hour comes from the device's default time zone.
                int curHr = cal.get(Calendar.HOUR_OF_DAY);
                for (int h = 0; h < Math.min(24, arr.length()); h++) {
                    double v = arr.optDouble(h, 0);
                    // Hours 6 through 18 fill hourlyRad slots 0 through 12; other hours still
                    // count toward the sums.
                    if (h >= 6 && h <= 18) info.hourlyRad[h - 6] = v;
                    // Each hour's radiation is scaled linearly: 500 W/m² gives 2000 × 0.5 × 0.78 =
                    // 780 mWh.
                    double mwhAtH = 2000 * (v / 1000) * 0.78;
                    dayMwh += mwhAtH;
                    // The current hour counts in full, so at 14:40 hours 14 through 23 make up the
                    // remaining estimate.
                    if (h >= curHr) curHourMwh += mwhAtH;
                    if (v > peakVal) { peakVal = v; peakH = h; }
                }
                info.peakHour = peakH;
                info.peakRadWm2 = peakVal;
                info.estDayMwh = dayMwh;
                info.estRemMwh = curHourMwh;
                // Expresses the remaining estimate as a percent of 8140 and caps it: 4070 gives
                // 50, and anything above 8140 gives 100.
                info.estRemSocPct = Math.min(100, (curHourMwh / 8140) * 100);
                info.ok = true;
            }
        } catch (Exception ignored) {}

        /* Advice from rain, current radiation and peak hour */
        boolean rainy = false;
        // Rain text that does not parse as a number leaves rainy false instead of throwing.
        try { rainy = Double.parseDouble(info.rainMm) > 0.1; } catch (Exception ignored) {}
        // Rain outranks any radiation level; next come radiation of 450 or more, then 180 or more,
        // and otherwise the peak hour is named, with 9 printing as 09:00. Advice is built only on
        // this direct path, while the bridge path keeps the server's advice.
        if (rainy || (info.cwaTitle != null && info.cwaTitle.contains("\u96e8"))) {
            info.advice = "\u26a0 \u4e2d\u592e\u6c23\u8c61\u7f72\u9810\u5831\u6709\u964d\u96e8\u98a8\u96aa\uff0c\u5efa\u8b70\u65bc\u6709\u906e\u96e8\u7a97\u908a\u5145\u96fb\uff0c\u907f\u514d\u6dcb\u6fd5\uff01";
        } else if (info.curRadWm2 >= 450) {
            info.advice = "\u2600 \u65e5\u7167\u5145\u8db3\uff01\u73fe\u5728\u64fa\u51fa\u6236\u5916 25\u00b0 \u50be\u89d2\u5145\u96fb\u6548\u7387\u6700\u4f73\u3002";
        } else if (info.curRadWm2 >= 180) {
            info.advice = "\u26c5 \u6563\u5c04\u65e5\u7167\u4e2d\u7b49\uff0c\u9069\u5408\u7a69\u5b9a\u6162\u5145\u3002";
        } else {
            info.advice = "\u2601 \u5149\u7dda\u504f\u5f31\uff0c\u4eca\u65e5\u9ec3\u91d1\u65e5\u7167\u6642\u6bb5\u7d04\u5728 " + String.format(Locale.US, "%02d:00", info.peakHour) + " \u524d\u5f8c\u3002";
        }
        return info;
    }

    /**
     * Each call advances demoTick and returns a new snapshot; the sine wave repeats about every 35
     * ticks (2π / 0.18).
     */
    public Telemetry nextDemoTelemetry() {
        demoTick++;
        // At tick 1 wave is about 0.179, which gives about 4.712 V, 191.3 mA and 901 mW.
        double wave = Math.sin(demoTick * 0.18);
        double gen = 4.68 + wave * 0.18;
        double mA = 185 + wave * 35;
        double power = gen * mA;
        // Battery voltage reaches its 4.138 cap at tick 592, and SOC reaches 100 at tick 788,
        // which is also when full turns true.
        double bat = Math.min(4.138, 3.842 + demoTick * 0.0005);
        double soc = Math.min(100, 68.5 + demoTick * 0.04);
        demoHist.add(new HistPoint((float) gen, (float) mA, (float) power));
        // Removing the oldest point keeps the window at 60 samples.
        if (demoHist.size() > 60) demoHist.remove(0);

        Telemetry telemetry = new Telemetry();
        telemetry.connected = true;
        telemetry.hasData = true;
        telemetry.session = 1;
        telemetry.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        telemetry.mode = "SOL";
        telemetry.genV = gen;
        telemetry.curMa = mA;
        telemetry.powMw = power;
        telemetry.hasBat = true;
        telemetry.batV = bat;
        telemetry.soc = soc;
        telemetry.mah = 124.6 + demoTick * 0.05;
        telemetry.mwh = 582 + demoTick * 0.25;
        telemetry.peakP = 1085;
        telemetry.bestV = 4.82;
        telemetry.peakI = 225.4;
        telemetry.a0 = bat + mA * 0.0008;
        telemetry.spr = 3;
        telemetry.nz = 0;
        telemetry.full = soc >= 100;
        telemetry.batMax = 4.138;
        telemetry.grade = "\u2600 \u5f37\u65e5\u7167\u5145\u96fb\u4e2d\uff08\u5c55\u793a\u6a21\u5f0f\uff09";
        telemetry.eta = "\u9810\u4f30\u5145\u98fd\uff1a\u7d04 3 \u5c0f\u6642 15 \u5206";
        telemetry.esr = 520;
        telemetry.soh = 96;
        telemetry.sohGrade = "\u512a\u826f";
        // Copies the current window into the snapshot, so later demo ticks do not change the
        // entries in an already returned list.
        telemetry.hist.addAll(demoHist);
        return telemetry;
    }
}
