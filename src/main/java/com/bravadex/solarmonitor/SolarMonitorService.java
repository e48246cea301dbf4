/*
 * Runs a foreground service whose worker thread polls telemetry every 12 seconds while running is
 * true. Each cycle reads settings and fetches demo or server data. The data then goes to the
 * ongoing status notification, the home-screen widget and the alert checks. Alert state lives in
 * fields that only the worker thread touches through handleTelemetry. ACTION_STOP or onDestroy
 * clears running and interrupts the thread to end the loop.
 */
package com.bravadex.solarmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Background monitoring service:
 * - Polls telemetry every 12 seconds and updates a persistent status notification.
 * - Sends alert notifications for full charge, missing or low battery, and solar shading.
 */
public class SolarMonitorService extends Service {

    /**
     * Only ACTION_STOP is checked. Any other intent, including the null intent of a sticky
     * restart, takes the start path.
     */
    public static final String ACTION_START = "com.bravadex.solarmonitor.BG_START";
    public static final String ACTION_STOP = "com.bravadex.solarmonitor.BG_STOP";

    private static final String CH_STATUS = "solar_bg_status";
    private static final String CH_ALERT = "solar_bg_alert";
    /**
     * ID_STATUS is shared by startForeground and updateStatus, so each update replaces the
     * foreground notification. All alerts share ID_ALERT, so a newer alert replaces the previous
     * one.
     */
    private static final int ID_STATUS = 1001;
    private static final int ID_ALERT = 1002;

    private final SolarApiClient api = new SolarApiClient();
    /**
     * volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * thread reads it.
     */
    private volatile boolean running = false;
    private Thread workerThread;

    /**
     * Starts empty, so the first reading in the NO_BAT, FULL or LOW_BAT state raises an alert.
     */
    private String lastAlertKey = "";
    private boolean hadSolarPower = false;
    /**
     * Zero means no low-power period has started yet.
     */
    private long lowPowerSinceMs = 0L;
    private boolean shadeAlertSent = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        ensureChannels();
        Notification fg = buildStatusNotification("背景監測已啟動", "正在連線太陽能系統取得即時數據...");
        // From API 29 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_STATUS, fg, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID_STATUS, fg);
        }

        // Repeated start commands reuse the existing worker instead of starting a second loop.
        if (!running) {
            running = true;
            workerThread = new Thread(this::pollLoop, "SolarBgMonitor");
            workerThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (workerThread != null) {
            // The interrupt wakes the thread from its sleep, and the InterruptedException breaks
            // the loop.
            workerThread.interrupt();
            workerThread = null;
        }
        super.onDestroy();
    }

    private void pollLoop() {
        while (running) {
            try {
                // Settings are read again on every cycle, so a changed URL or demo flag takes
                // effect within 12 seconds without a restart.
                SharedPreferences prefs = getSharedPreferences("solar_monitor_prefs", MODE_PRIVATE);
                String url = prefs.getString("server_url", "");
                boolean demo = prefs.getBoolean("demo_mode", false);

                SolarApiClient.Telemetry t;
                if (demo) {
                    t = api.nextDemoTelemetry();
                    handleTelemetry(t);
                } else if (!TextUtils.isEmpty(url)) {
                    t = api.fetchTelemetry(url);
                    handleTelemetry(t);
                } else {
                    updateStatus("等待設定電腦連線代碼", "請打開 App 輸入 6 碼代碼");
                }
            } catch (Exception e) {
                updateStatus("背景連線暫時中斷", "將於 12 秒後自動重試...");
            }

            try {
                Thread.sleep(12_000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void handleTelemetry(SolarApiClient.Telemetry t) {
        // A null result, a lost connection or no readings yet all show a waiting status and skip
        // the widget update and the alerts.
        if (t == null || !t.connected || !t.hasData) {
            updateStatus("等待 Arduino 數據", "電腦已連線，尚未收到太陽能板讀數");
            return;
        }

        String status = String.format(Locale.US,
                "☀ %.2fV · %.1fmA · %dmW",
                t.genV, t.curMa, Math.round(t.powMw));
        String bat;
        if (!t.hasBat) {
            bat = "⚠ 未偵測到 18650 電池！";
        } else {
            String socPart = t.full ? "100% (已充飽)" : String.format(Locale.US, "%.1f%%", t.soc);
            // The ESR part is left out unless the value is positive.
            String esrPart = t.esr > 0 ? " ｜ 內阻 " + t.esr + "mΩ" : "";
            bat = String.format(Locale.US, "🔋 %.3fV (%s)%s", t.batV, socPart, esrPart);
        }
        updateStatus(status, bat);
        SolarWidgetProvider.pushLiveTelemetry(this, t);

        // Alert only when the battery state changes
        String newAlertKey;
        // States are checked in priority order: no battery, then full, then low voltage, then OK.
        // An alert is sent only on entering a state. For example, soc 99.95 counts as FULL even
        // when full is false, and 2.9 V at soc 40 gives LOW_BAT. Going LOW_BAT, OK, LOW_BAT alerts
        // twice, while staying in LOW_BAT alerts once.
        if (!t.hasBat) {
            newAlertKey = "NO_BAT";
            if (!"NO_BAT".equals(lastAlertKey)) {
                sendAlertNotification("⚠ 電池異常警示", "偵測到 18650 電池已拔除或接觸不良，請立即檢查！");
            }
        } else if (t.full || t.soc >= 99.9) {
            newAlertKey = "FULL";
            if (!"FULL".equals(lastAlertKey)) {
                sendAlertNotification("✔ 18650 電池已充飽 100%！", 
                        String.format(Locale.US, "電池已充至 %.3fV（累計充入 %.1f mAh），可取下使用！", t.batV, t.mah));
            }
        } else if (t.batV < 3.0) {
            newAlertKey = "LOW_BAT";
            if (!"LOW_BAT".equals(lastAlertKey)) {
                sendAlertNotification("⚠ 電池低電量保護中", 
                        String.format(Locale.US, "目前電池電壓 %.3fV 低於 3.0V，正處於涓流喚醒狀態。", t.batV));
            }
        } else {
            newAlertKey = "OK";
        }
        lastAlertKey = newAlertKey;

        // Shading alert: power dropped below 5 mW for 10 minutes after having produced at least 25 mW
        if (t.powMw >= 25.0) {
            hadSolarPower = true;
            lowPowerSinceMs = 0L;
            shadeAlertSent = false;
        } else if (hadSolarPower && !t.full && t.powMw < 5.0) {
            long now = System.currentTimeMillis();
            if (lowPowerSinceMs == 0L) {
                lowPowerSinceMs = now;
            } else if (!shadeAlertSent && now - lowPowerSinceMs >= 10 * 60 * 1000L) {
                shadeAlertSent = true;
                sendAlertNotification("☁️ 太陽能發電中斷提醒", 
                        "發電功率已低於 5mW 超過 10 分鐘（可能被遮蔭或太陽移位），建議調整擺放角度！");
            }
        }
    }

    /**
     * Called before startForeground, because from API 26 a notification needs an existing channel.
     * The status channel is quiet, while the alert channel is high importance with vibration.
     */
    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel status = new NotificationChannel(
                CH_STATUS, "即時監測狀態列", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("於通知列與鎖定畫面持續顯示太陽能電壓、功率與電池電量");
        status.setShowBadge(false);
        nm.createNotificationChannel(status);

        NotificationChannel alert = new NotificationChannel(
                CH_ALERT, "重要充飽／異常推播提醒", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("電池充飽 100%、異常拔除、低電量或遮蔭發電中斷時主動推播通知");
        alert.enableVibration(true);
        nm.createNotificationChannel(alert);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent.
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one.
     */
    private PendingIntent makeOpenAppIntent() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ongoing and only-alert-once keep the status notification from being dismissed or making
     * sound on each 12-second refresh.
     */
    private Notification buildStatusNotification(String title, String text) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CH_STATUS)
                : new Notification.Builder(this);

        b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(makeOpenAppIntent());

        return b.build();
    }

    /**
     * A worker still inside a fetch when the service stops posts nothing, so the ongoing
     * notification does not outlive the service.
     */
    private void updateStatus(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && running) {
            nm.notify(ID_STATUS, buildStatusNotification(title, text));
        }
    }

    /**
     * Alerts use the high-importance channel, with the full text expanded, and clear when tapped.
     */
    private void sendAlertNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CH_ALERT)
                : new Notification.Builder(this);

        b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(makeOpenAppIntent());

        // Before API 26 there are no channels, so sound, vibration and priority are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setDefaults(Notification.DEFAULT_ALL);
            b.setPriority(Notification.PRIORITY_HIGH);
        }

        nm.notify(ID_ALERT, b.build());
    }
}
