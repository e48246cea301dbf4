/*
 * Stand-in for the PC-side service (the PC program that reads an Arduino Uno + INA219 + 18650 on
 * its serial port). Not the real program: it simulates a panel and a cell over time and computes
 * every answer from that state. Start (from the project root, which holds the county table it reads):
 *   java stubs/PcService.java 8765 [nobat] [low|full] [shade] [apk=FILE version=CODE/NAME] [pair]
 * Serves /api/data, /api/cmd?c=SOL|USB, /api/eeprom, /api/csv, /api/weather?county=…, /api/app-version
 * and /api/app.apk (the APK file given at start). `pair` publishes its address under a 6-digit code to
 * the pairing relay over HTTPS (run it with the outside-host stand-in's https.proxyHost/trustStore flags).
 */
package com.bravadex.solarmonitor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcService {
    private final HttpServer server;
    private final long startMs = System.currentTimeMillis();
    private final boolean hasBat;
    private final boolean shade;
    private String mode = "SOL";
    private double soc;
    private double mah, mwh, peakP, bestV, peakI;
    private long lastMs = System.currentTimeMillis();
    private final List<double[]> hist = new ArrayList<>();
    private final List<String[]> logged = new ArrayList<>();
    private File apk;
    private int apkCode;
    private String apkName = "";

    public PcService(int port, boolean hasBat, double startSoc, boolean shade) throws Exception {
        this.hasBat = hasBat;
        this.soc = startSoc;
        this.shade = shade;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/data", ex -> reply(ex, data()));
        server.createContext("/api/cmd", ex -> reply(ex, command(ex.getRequestURI().getQuery())));
        server.createContext("/api/eeprom", ex -> reply(ex, eeprom()));
        server.createContext("/api/csv", ex -> reply(ex, csv()));
        server.createContext("/api/weather", ex -> reply(ex, weather(ex.getRequestURI().getRawQuery())));
        server.createContext("/api/app-version", ex -> reply(ex, apk == null ? "{\"hasApk\":false,\"versionCode\":0}"
                : "{\"hasApk\":true,\"versionCode\":" + apkCode + ",\"versionName\":\"" + apkName + "\",\"notes\":\"" + apk.getName()
                + " from the PC\",\"size\":" + apk.length() + "}"));
        server.createContext("/api/app.apk", ex -> {
            if (apk == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            ex.sendResponseHeaders(200, apk.length());
            try (OutputStream out = ex.getResponseBody()) { Files.copy(apk.toPath(), out); }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Offers this file on /api/app-version and /api/app.apk, as the PC program does with an APK it holds. */
    public void offerApk(File file, int versionCode, String versionName) {
        apk = file;
        apkCode = versionCode;
        apkName = versionName;
    }

    /** Publishes this service's address under a new 6-digit code to the pairing relay; returns the code. */
    public String publishPairing() throws Exception {
        String code = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        HttpURLConnection c = (HttpURLConnection) new URL("https://ntfy.sh/solarmon-code-v1-" + code).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(("http://127.0.0.1:" + port()).getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new Exception("relay answered HTTP " + c.getResponseCode());
        c.disconnect();
        return code;
    }

    private synchronized void step() {
        long now = System.currentTimeMillis();
        double dtH = (now - lastMs) / 3600000.0;
        lastMs = now;
        double t = (now - startMs) / 1000.0;
        double sun = shade ? 0.05 : 0.8 + 0.2 * Math.sin(t / 7.0);
        double genV = "USB".equals(mode) ? 5.05 : 3.2 + 1.6 * sun;
        double curMa = "USB".equals(mode) ? 480 : 260 * sun;
        if (hasBat && soc >= 100) curMa = 0;
        double pow = genV * curMa;
        if (hasBat) {
            mah += curMa * dtH;
            mwh += pow * dtH;
            soc = Math.min(100, soc + curMa * dtH / 26.0);
        }
        if (pow > peakP) { peakP = pow; bestV = genV; }
        peakI = Math.max(peakI, curMa);
        hist.add(new double[]{genV, curMa, pow});
        if (hist.size() > 60) hist.remove(0);
        logged.add(new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)),
                fmt(genV), fmt(curMa), fmt(pow), String.valueOf(hasBat), fmt(batV()), fmt(hasBat ? soc : 0)});
    }

    private double batV() { return hasBat ? 3.0 + 1.18 * soc / 100.0 : 0; }

    private static String fmt(double v) { return String.format(Locale.US, "%.3f", v); }

    private synchronized String data() {
        step();
        double[] last = hist.get(hist.size() - 1);
        StringBuilder h = new StringBuilder();
        for (double[] p : hist) h.append(h.length() == 0 ? "" : ",").append("[").append(fmt(p[0])).append(",").append(fmt(p[1])).append(",").append(fmt(p[2])).append("]");
        boolean full = hasBat && soc >= 100;
        return "{\"connected\":true,\"hasData\":true,\"session\":1,\"time\":\"" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                + "\",\"mode\":\"" + mode + "\",\"genV\":" + fmt(last[0]) + ",\"curMa\":" + fmt(last[1]) + ",\"powMw\":" + fmt(last[2])
                + ",\"hasBat\":" + hasBat + ",\"batV\":" + fmt(batV()) + ",\"soc\":" + fmt(hasBat ? soc : 0)
                + ",\"mah\":" + fmt(mah) + ",\"mwh\":" + fmt(mwh) + ",\"peakP\":" + fmt(peakP) + ",\"bestV\":" + fmt(bestV)
                + ",\"peakI\":" + fmt(peakI) + ",\"a0\":" + fmt(batV() + last[1] * 0.0008) + ",\"spr\":3,\"nz\":0,\"full\":" + full
                + ",\"batMax\":4.18,\"grade\":\"" + (last[2] > 500 ? "strong sun" : "weak sun") + "\",\"eta\":\"\",\"esr\":" + (hasBat ? 120 : -1)
                + ",\"soh\":" + (hasBat ? 95 : -1) + ",\"sohGrade\":\"" + (hasBat ? "good" : "") + "\",\"hist\":[" + h + "]}";
    }

    private synchronized String command(String query) {
        String c = query != null && query.startsWith("c=") ? query.substring(2) : "";
        if (!c.equals("SOL") && !c.equals("USB")) return "{\"ok\":false}";
        mode = c;
        return "{\"ok\":true}";
    }

    private synchronized String eeprom() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < logged.size(); i++) {
            String[] r = logged.get(i);
            rows.append(i == 0 ? "" : ",").append("{\"no\":").append(i + 1).append(",\"time\":\"").append(r[0]).append("\",\"genV\":").append(r[1])
                    .append(",\"curMa\":").append(r[2]).append(",\"powMw\":").append(r[3]).append(",\"hasBat\":").append(r[4])
                    .append(",\"batV\":").append(r[5]).append(",\"soc\":").append(r[6]).append("}");
        }
        return "{\"connected\":true,\"totalRows\":" + logged.size() + ",\"batches\":[" + (logged.isEmpty() ? "" : "{\"id\":1,\"rows\":[" + rows + "]}") + "]}";
    }

    private synchronized String csv() {
        StringBuilder out = new StringBuilder("no,time,genV,curMa,powMw,hasBat,batV,soc\n");
        for (int i = 0; i < logged.size(); i++) out.append(i + 1).append(",").append(String.join(",", logged.get(i))).append("\n");
        return out.toString();
    }

    /** The app's county table {name, station, lat, lon}, read from SolarApiClient's source. */
    static List<String[]> counties() throws java.io.IOException {
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/com/bravadex/solarmonitor/SolarApiClient.java")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{\"((?:\\\\u[0-9a-f]{4})+)\", \"(\\d+)\", \"([\\d.]+)\", \"([\\d.]+)\"\\}").matcher(src);
        List<String[]> out = new ArrayList<>();
        while (m.find()) {
            StringBuilder name = new StringBuilder();
            for (String u : m.group(1).split("\\\\u")) if (!u.isEmpty()) name.append((char) Integer.parseInt(u, 16));
            out.add(new String[]{name.toString(), m.group(2), m.group(3), m.group(4)});
        }
        return out;
    }

    /** Clear-sky shortwave radiation (W/m²) for each hour of today in Taiwan, dimmed by the cloud cover. */
    static double[] hourlyRadiation(double lat, double lon, ZonedDateTime now, int cloudPct) {
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + now.getDayOfYear()) / 365.0));
        double[] rad = new double[24];
        for (int h = 0; h < 24; h++) {
            double hourAngle = Math.toRadians(15 * (h + 0.5 + (lon - 120) / 15.0 - 12));
            double sinElev = Math.sin(Math.toRadians(lat)) * Math.sin(decl) + Math.cos(Math.toRadians(lat)) * Math.cos(decl) * Math.cos(hourAngle);
            rad[h] = Math.max(0, Math.round(1000 * sinElev * 0.78 * (1 - 0.7 * cloudPct / 100.0)));
        }
        return rad;
    }

    static int cloudPct(double lat, ZonedDateTime now) {
        return (int) Math.abs(Math.sin(now.getDayOfYear() * 12.9898 + lat * 78.233 + now.getHour() / 6) * 43758.5453) % 100;
    }

    static String sunTime(double lat, double lon, ZonedDateTime now, int sign) {
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + now.getDayOfYear()) / 365.0));
        double h0 = Math.toDegrees(Math.acos(-Math.tan(Math.toRadians(lat)) * Math.tan(decl))) / 15.0;
        double clock = 12 + sign * h0 - (lon - 120) / 15.0;
        return String.format(Locale.US, "%02d:%02d", (int) clock, (int) ((clock % 1) * 60));
    }

    private String weather(String query) throws java.io.IOException {
        String county = "";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("county=")) county = URLDecoder.decode(kv.substring(7), "UTF-8").replace("台", "臺");
        }
        for (String[] c : counties()) {
            if (!c[0].equals(county) && !c[1].equals(county)) continue;
            double lat = Double.parseDouble(c[2]), lon = Double.parseDouble(c[3]);
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Taipei"));
            int cloud = cloudPct(lat, now);
            double[] rad = hourlyRadiation(lat, lon, now, cloud);
            int peakHour = 12;
            double day = 0, rem = 0;
            StringBuilder curve = new StringBuilder();
            for (int h = 0; h < 24; h++) {
                double mwh = 2000 * rad[h] / 1000 * 0.78;
                day += mwh;
                if (h >= now.getHour()) rem += mwh;
                if (rad[h] > rad[peakHour]) peakHour = h;
                if (h >= 6 && h <= 18) curve.append(h == 6 ? "" : ",").append(rad[h]);
            }
            double temp = 22 + 6 * Math.sin(2 * Math.PI * (now.getDayOfYear() - 105) / 365.0) - (lat - 22) * 1.2
                    + 3 * Math.sin(Math.PI * (now.getHour() - 9) / 12.0);
            int rh = 55 + cloud * 2 / 5;
            double rain = cloud > 70 ? (cloud - 70) * 0.2 : 0;
            double cur = rad[now.getHour()];
            return "{\"ok\":true,\"county\":\"" + c[0] + "\",\"obsTime\":\"" + String.format(Locale.US, "%02d/%02d %02d:00", now.getMonthValue(),
                    now.getDayOfMonth(), now.getHour()) + "\",\"tempC\":\"" + String.format(Locale.US, "%.1f", temp) + "\",\"feelsC\":\""
                    + String.format(Locale.US, "%.1f", temp + (rh - 60) / 10.0) + "\",\"rh\":\"" + rh + "\",\"rainMm\":\"" + String.format(Locale.US, "%.1f", rain)
                    + "\",\"sunrise\":\"" + sunTime(lat, lon, now, -1) + "\",\"sunset\":\"" + sunTime(lat, lon, now, 1) + "\",\"cwaTitle\":\""
                    + (cloud < 30 ? "晴時多雲" : cloud <= 70 ? "多雲" : "多雲短暫雨") + "\",\"advice\":\""
                    + (rain > 0 ? "有降雨，請在遮雨處充電" : cur >= 450 ? "日照充足，適合戶外充電" : "光線偏弱，峰值約在 " + peakHour + ":00")
                    + "\",\"curRadWm2\":" + cur + ",\"cloudPct\":" + cloud + ",\"peakHour\":" + peakHour + ",\"peakRadWm2\":" + rad[peakHour]
                    + ",\"estRemMwh\":" + fmt(rem) + ",\"estRemSocPct\":" + fmt(Math.min(100, rem / 8140 * 100)) + ",\"estDayMwh\":" + fmt(day)
                    + ",\"hourlyRad\":[" + curve + "]}";
        }
        return "{\"ok\":false,\"county\":\"" + county + "\"}";
    }

    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        List<String> opts = List.of(args).subList(Math.min(1, args.length), args.length);
        PcService s = new PcService(args.length > 0 ? Integer.parseInt(args[0]) : 8765, !opts.contains("nobat"),
                opts.contains("low") ? 5 : opts.contains("full") ? 100 : 60, opts.contains("shade"));
        for (String o : opts) {
            if (!o.startsWith("apk=")) continue;
            String[] v = opts.stream().filter(x -> x.startsWith("version=")).findFirst().orElse("version=2/1.0.1").substring(8).split("/");
            s.offerApk(new File(o.substring(4)), Integer.parseInt(v[0]), v[1]);
        }
        System.out.println("PC service stand-in on http://127.0.0.1:" + s.port());
        if (opts.contains("pair")) System.out.println("Pairing code: " + s.publishPairing());
    }
}
