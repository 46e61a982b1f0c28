package com.belvevik.gaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;

// ============================================================
// خدمة المؤقت: خدمة أمامية تنبّه لحظة انتهاء كل مؤقت حتى لو البرنامج مغلق،
// مع إشعار دائم يعرض أقرب مؤقت والوقت الباقي.
// ============================================================
public class GuardService extends Service {
    static final String CHANNEL_ID = "zg_guard_v13";
    static final int NOTIFICATION_ID = 9001;
    static volatile boolean running = false;

    static class Entry {
        String id; long end; String label;
        Entry(String id, long end, String label) { this.id = id; this.end = end; this.label = label; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Entry> list = new ArrayList<>();
    private PowerManager.WakeLock wakeLock;
    private boolean ticking = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = System.currentTimeMillis();

            Entry fire = null;
            for (int i = 0; i < list.size(); i++) {
                if (now >= list.get(i).end) {
                    fire = list.get(i);
                    list.remove(i);
                    break;
                }
            }
            if (fire != null) fire(fire);
            if (list.isEmpty()) {
                // لا يوجد مؤقت متبقٍّ → أوقف الخدمة بعد فترة إن ما وصلت جدولة جديدة
                ticking = false;
                handler.postDelayed(new Runnable() { public void run() { if (list.isEmpty()) stopSelf(); } }, 45000);
            } else {
                update();
                handler.postDelayed(this, 1000);
            }
        }
    };

    // أرسل الجدولة؛ جدولة فاضية توقف الخدمة
    static void set(Context ctx, String spec) {
        // spec كل سطر: id \u0001 endMs \u0001 label
        if (spec == null || spec.length() == 0) {
            if (running) {
                try { ctx.stopService(new Intent(ctx, GuardService.class)); } catch (Throwable e) { }
            }
            return;
        }
        try {
            Intent i = new Intent(ctx, GuardService.class);
            i.putExtra("spec", spec);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable e) {
            AlarmUtil.log(ctx, "خدمة الحماية فشلت " + e.getClass().getSimpleName());
        }
    }

    // تجربة الحماية الخلفية وحدها: تنبّه label بعد delayMs حتى لو البرنامج مغلق.
    static void test(Context ctx, long delayMs, String label) {
        try {
            Intent i = new Intent(ctx, GuardService.class);
            i.putExtra("test", delayMs);
            i.putExtra("label", label);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable e) {
            AlarmUtil.log(ctx, "اختبار الحماية فشل " + e.getClass().getSimpleName());
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        list.clear();
        String spec = intent == null ? null : intent.getStringExtra("spec");
        if (spec != null) {
            String[] lines = spec.split("\n");
            for (String line : lines) {
                if (line.length() == 0) continue;
                String[] p = line.split("\u0001");
                if (p.length >= 2) {
                    try {
                        long end = Long.parseLong(p[1]);
                        list.add(new Entry(p[0], end, p.length > 2 ? p[2] : ""));
                    } catch (Throwable e) { }
                }
            }
        }
        // عداد الاختبار، بصوت PS4-1 افتراضياً
        long t = intent == null ? 0 : intent.getLongExtra("test", 0);
        if (t > 0) {
            String lb = intent.getStringExtra("label");
            if (lb == null) lb = "PS4-1";
            list.add(new Entry("test", System.currentTimeMillis() + t, lb));
        }
        if (list.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        running = true;
        try { startForegroundCompat(build()); } catch (Throwable e) {
            // فشل الإشعار لا يلغي الحماية
            AlarmUtil.log(this, "إشعار الخدمة فشل " + e.getClass().getSimpleName());
        }
        acquire();
        AlarmUtil.log(this, "حماية شغالة (" + list.size() + ")");
        startTick();
        return START_STICKY;
    }

    private void startForegroundCompat(Notification n) {
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTIFICATION_ID, n);
    }

    private void startTick() {
        if (ticking) return;
        ticking = true;
        handler.postDelayed(tick, 1000);
    }

    private Entry nearest() {
        Entry best = null;
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            if (best == null || e.end < best.end) best = e;
        }
        return best;
    }

    static String left(long ms) {
        long s = Math.max(0, ms / 1000);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return (h > 0 ? (h + ":") : "") + (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private Notification build() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "حماية المؤقت", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Entry n = nearest();
        String text = "";
        if (n != null) {
            text = n.label + " \u00b7 باقي " + left(n.end - System.currentTimeMillis());
            if (list.size() > 1) text += " (+" + (list.size() - 1) + ")";
        }
        PendingIntent showPi = AlarmUtil.showPi(this);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CHANNEL_ID);
        else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_LOW);
        }
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle("المؤقت شغال")
         .setContentText(text)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setContentIntent(showPi);
        return b.build();
    }

    private void update() {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, build()); }
        catch (Throwable e) { }
    }

    private void acquire() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zg:guard");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(21600000L);
        } catch (Throwable e) { }
    }

    private void fire(final Entry e) {
        AlarmUtil.log(this, "حماية: تنبيه " + e.label);
        if (MainActivity.fg) {
            // البرنامج مفتوح، والتنبيه يصير من الشاشة
            AlarmUtil.log(this, "البرنامج مفتوح، التنبيه من الشاشة");
            return;
        }
        AlarmUtil.vibrate(this);
        Speaker.play(this, Speaker.clipFor(e.label), 2, new Speaker.Done() {
            @Override
            public void done(boolean ok) {
                AlarmUtil.log(GuardService.this, ok ? "حماية: الصوت تمام" : "حماية: الصوت فشل");
                AlarmReceiver.post(GuardService.this, "g" + e.label, e.label, !ok);
            }
        });
    }

    @Override
    public void onDestroy() {
        running = false;
        ticking = false;
        handler.removeCallbacksAndMessages(null);
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable e) { }
        try { stopForeground(true); } catch (Throwable e) { }
        AlarmUtil.log(this, "حماية وقفت");
        super.onDestroy();
    }
}
