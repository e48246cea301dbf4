/*
 * Stand-in for the outside hosts that SolarApiClient names by fixed address: the pairing relay
 * (ntfy.sh), the update host (update-host.example) and the weather fallbacks (www.cwa.gov.tw,
 * api.open-meteo.com). Not those services: an HTTPS proxy (CONNECT) on a local port that answers
 * exactly these host names itself, over TLS with a certificate that it makes at start with the JDK's
 * keytool, whose trust store it writes out. Weather answers are computed from the app's county table
 * (station, coordinates) and the clock. Start (from the project root; it uses PcService beside it):
 *   javac -d target/stubs stubs/*.java
 *   java -cp target/stubs com.bravadex.solarmonitor.stubs.OutsideHosts 8443 [dir=target/outside-hosts] [apk=FILE version=CODE/NAME]
 * then run the app's JVM with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8443
 *   -Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
package com.bravadex.solarmonitor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OutsideHosts {
    static final List<String> HOSTS = List.of("ntfy.sh", "update-host.example", "www.cwa.gov.tw", "api.open-meteo.com");
    private final ServerSocket proxy;
    private final HttpsServer tls;
    private final File trustStore;
    private final Map<String, StringBuilder> topics = new ConcurrentHashMap<>();
    private File apk;
    private int apkCode;
    private String apkName = "";

    public OutsideHosts(int port, File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "keys.p12"), cert = new File(dir, "cert.pem");
        trustStore = new File(dir, "trust.p12");
        for (File f : new File[]{keys, cert, trustStore}) f.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() == 4 ? "" : ",").append("dns:").append(h);
        keytool("-genkeypair", "-alias", "outside", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS.get(0),
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "outside", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "outside", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", "changeit");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", this::handle);
        tls.start();
        proxy = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "OutsideHostsProxy");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return proxy.getLocalPort(); }

    public File trustStore() { return trustStore; }

    public void stop() throws Exception { proxy.close(); tls.stop(0); }

    /** Offers this file on the update host's /app_version.json and /SolarMonitor.apk. */
    public void offerApk(File file, int versionCode, String versionName) {
        apk = file;
        apkCode = versionCode;
        apkName = versionName;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new Exception("keytool failed: " + out);
    }

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "OutsideHostsTunnel").start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    /** CONNECT host:443 for one of HOSTS is tunnelled to the local TLS server; anything else is refused. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String[] line = head.toString().split("\r\n")[0].split(" ");
            String host = line.length > 1 ? line[1].replaceAll(":\\d+$", "") : "";
            OutputStream out = c.getOutputStream();
            if (!line[0].equals("CONNECT") || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", tls.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> { try { server.getInputStream().transferTo(out); c.shutdownOutput(); } catch (Exception ignored) { } });
                back.start();
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (host.equals("ntfy.sh")) {
                String topic = path.substring(1).split("/")[0];
                if (ex.getRequestMethod().equals("PUT") || ex.getRequestMethod().equals("POST")) {
                    String line = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    topics.computeIfAbsent(topic, t -> new StringBuilder()).append(line).append("\n");
                    // Answers a publish with only the topic and message, and puts the body into
                    // the JSON unescaped; ntfy's reply also carries an id, time, event and expiry.
                    reply(ex, 200, "{\"topic\":\"" + topic + "\",\"message\":\"" + line + "\"}");
                } else {
                    // Any GET returns every message ever stored for the topic, one per line,
                    // whatever the sub-path or query. ntfy picks the format from the sub-path
                    // (json, sse, raw) and keeps messages only for a limited time.
                    reply(ex, 200, topics.getOrDefault(topic, new StringBuilder()).toString());
                }
            } else if (host.equals("update-host.example") && path.equals("/app_version.json")) {
                reply(ex, 200, apk == null ? "{\"hasApk\":false,\"versionCode\":0}" : "{\"hasApk\":true,\"versionCode\":" + apkCode
                        + ",\"versionName\":\"" + apkName + "\",\"notes\":\"" + apk.getName() + " from the update host\",\"size\":" + apk.length() + "}");
            } else if (host.equals("update-host.example") && path.equals("/SolarMonitor.apk") && apk != null) {
                ex.sendResponseHeaders(200, apk.length());
                try (OutputStream out = ex.getResponseBody()) { Files.copy(apk.toPath(), out); }
            } else if (host.equals("www.cwa.gov.tw") && path.startsWith("/Data/js/GT/TableData_GT_T_")) {
                reply(ex, 200, table(path.replaceAll(".*_T_|\\.js$", "")));
            } else if (host.equals("www.cwa.gov.tw") && path.equals("/Data/js/fcst/W50_Data.js")) {
                StringBuilder js = new StringBuilder("var W50 = {");
                for (String[] c : PcService.counties()) {
                    int cloud = PcService.cloudPct(Double.parseDouble(c[2]), now());
                    js.append("'").append(c[1]).append("':{'Title':'").append(c[0]).append(cloud < 30 ? " 晴時多雲" : cloud <= 70 ? " 多雲" : " 多雲短暫雨").append("'},");
                }
                reply(ex, 200, js.append("};").toString());
            } else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) {
                // Reads only latitude and longitude and ignores every other query parameter.
                // Open-Meteo returns just the variables asked for and adds time arrays and units,
                // which this answer lacks.
                reply(ex, 200, openMeteo(Double.parseDouble(param(query, "latitude")), Double.parseDouble(param(query, "longitude"))));
            } else {
                reply(ex, 404, "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private static ZonedDateTime now() { return ZonedDateTime.now(ZoneId.of("Asia/Taipei")); }

    private static String param(String query, String name) {
        for (String kv : query == null ? new String[0] : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return "";
    }

    private static String table(String station) throws Exception {
        for (String[] c : PcService.counties()) {
            if (!c[1].equals(station)) continue;
            double lat = Double.parseDouble(c[2]), lon = Double.parseDouble(c[3]);
            ZonedDateTime now = now();
            int cloud = PcService.cloudPct(lat, now);
            double temp = 22 + 6 * Math.sin(2 * Math.PI * (now.getDayOfYear() - 105) / 365.0) - (lat - 22) * 1.2
                    + 3 * Math.sin(Math.PI * (now.getHour() - 9) / 12.0);
            int rh = 55 + cloud * 2 / 5;
            return String.format(Locale.US, "var GT = {'Time':{'C':'%02d/%02d<br>%02d:00'},'%s':{'C_T':'%.1f','C_AT':'%.1f','F_T':'%.1f','F_AT':'%.1f',"
                            + "'RH':'%d','Rain':'%.1f','Sunrise':'%s','Sunset':'%s'}};", now.getMonthValue(), now.getDayOfMonth(), now.getHour(), station,
                    temp, temp + (rh - 60) / 10.0, temp, temp + (rh - 60) / 10.0, rh, cloud > 70 ? (cloud - 70) * 0.2 : 0.0,
                    PcService.sunTime(lat, lon, now, -1), PcService.sunTime(lat, lon, now, 1));
        }
        throw new Exception("unknown station " + station);
    }

    private static String openMeteo(double lat, double lon) {
        ZonedDateTime now = now();
        int cloud = PcService.cloudPct(lat, now);
        double[] rad = PcService.hourlyRadiation(lat, lon, now, cloud);
        StringBuilder hourly = new StringBuilder();
        for (double v : rad) hourly.append(hourly.length() == 0 ? "" : ",").append(v);
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"current\":{\"cloud_cover\":" + cloud + ",\"shortwave_radiation\":"
                + rad[now.getHour()] + "},\"hourly\":{\"shortwave_radiation\":[" + hourly + "]}}";
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        List<String> opts = List.of(args).subList(Math.min(1, args.length), args.length);
        String dir = opts.stream().filter(o -> o.startsWith("dir=")).findFirst().orElse("dir=target/outside-hosts").substring(4);
        OutsideHosts s = new OutsideHosts(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File(dir));
        for (String o : opts) {
            if (!o.startsWith("apk=")) continue;
            String[] v = opts.stream().filter(x -> x.startsWith("version=")).findFirst().orElse("version=2/1.0.1").substring(8).split("/");
            s.offerApk(new File(o.substring(4)), Integer.parseInt(v[0]), v[1]);
        }
        System.out.println("Outside-host stand-in: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port()
                + " -Djavax.net.ssl.trustStore=" + s.trustStore().getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=changeit");
    }
}
