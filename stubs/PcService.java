/*
 * Stand-in for the PC-side service (the PC program that reads an Arduino Uno + INA219 + 18650 on
 * its serial port). Not the real program: it simulates a panel and a cell over time and computes
 * every answer from that state. Start: java stubs/PcService.java 8765 [nobat] [low|full] [shade]
 * Serves /api/data, /api/cmd?c=SOL|USB, /api/eeprom, /api/csv and /api/app-version (no APK).
 */
package com.bravadex.solarmonitor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

    public PcService(int port, boolean hasBat, double startSoc, boolean shade) throws Exception {
        this.hasBat = hasBat;
        this.soc = startSoc;
        this.shade = shade;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/data", ex -> reply(ex, data()));
        server.createContext("/api/cmd", ex -> reply(ex, command(ex.getRequestURI().getQuery())));
        server.createContext("/api/eeprom", ex -> reply(ex, eeprom()));
        server.createContext("/api/csv", ex -> reply(ex, csv()));
        server.createContext("/api/app-version", ex -> reply(ex, "{\"hasApk\":false,\"versionCode\":0}"));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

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

    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        List<String> opts = List.of(args).subList(Math.min(1, args.length), args.length);
        PcService s = new PcService(args.length > 0 ? Integer.parseInt(args[0]) : 8765, !opts.contains("nobat"),
                opts.contains("low") ? 5 : opts.contains("full") ? 100 : 60, opts.contains("shade"));
        System.out.println("PC service stand-in on http://127.0.0.1:" + s.port());
    }
}
