/*
 * Turns a scheduled alarm broadcast into an alert. onReceive drops repeat and out-of-list firings
 * using state kept in the shared preferences file. It then stays alive through goAsync while it
 * shows a silent notification, vibrates and asks Speaker to play a clip. If the clip fails, post
 * runs again with sound on, and the new notification replaces the silent one because both use the
 * same notification id.
 */
package com.belvevik.gaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Vibration timing in milliseconds: it starts at once, then alternates on and off spans.
     */
    static final long[] PAT = {0, 600, 300, 600, 300, 900};

    /**
     * The notification id is id.hashCode(), so a later call for the same alarm id replaces the
     * notification shown earlier.
     */
    static void post(Context ctx, String id, String name, boolean sound) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) {
            // Sound and quiet alerts use separate channel ids because a channel keeps its sound
            // settings once created, and recreating an existing id leaves it as first made.
            String chId = sound ? "zg_timer_sound_v11" : "zg_timer_quiet_v11";
            NotificationChannel ch = new NotificationChannel(chId,
                    sound ? "تنبيه انتهاء الوقت (صوت)" : "تنبيه انتهاء الوقت",
                    NotificationManager.IMPORTANCE_HIGH);
            if (sound) ch.setSound(snd, aa); else ch.setSound(null, null);
            ch.enableVibration(true); ch.setVibrationPattern(PAT);
            nm.createNotificationChannel(ch);
            nb = new Notification.Builder(ctx, chId);
        } else {
            nb = new Notification.Builder(ctx);
            if (sound) nb.setSound(snd, AudioManager.STREAM_ALARM);
            nb.setVibrate(PAT);
            nb.setPriority(Notification.PRIORITY_HIGH);
        }
        PendingIntent pi = AlarmUtil.showPi(ctx);
        nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
          .setContentTitle("الوقت المحدد خلص")
          .setContentText(name == null ? "" : name)
          .setCategory(Notification.CATEGORY_ALARM)
          .setAutoCancel(true)
          .setContentIntent(pi);
        Notification n = nb.build();
        // Insistent makes the sound repeat until the notification is dismissed or opened, so it is
        // set only for the sounding fallback.
        if (sound) n.flags |= Notification.FLAG_INSISTENT;
        try { nm.notify(id.hashCode(), n); } catch (Throwable ignored) {}
    }

    @Override public void onReceive(final Context ctx, Intent intent) {
        final long now = System.currentTimeMillis();
        final String id = intent.getStringExtra("id");
        final String name = intent.getStringExtra("name");
        // A missing id becomes "x" and a missing name becomes "", so later equals calls and string
        // joins never see null.
        final String fid = id == null ? "x" : id;
        final String fname = name == null ? "" : name;
        final boolean isTest = intent.getBooleanExtra("test", false);

        SharedPreferences sp = ctx.getSharedPreferences(AlarmUtil.PREFS, Context.MODE_PRIVATE);
        long lf = 0; String lfid = "";
        try { lf = sp.getLong("lastFire", 0); lfid = sp.getString("lastFireId", ""); } catch (Throwable ig) {}
        // AlarmUtil.schedule registers each alarm twice, so a second firing for the same id within
        // 90 s is dropped. For example, a firing at now=1,000,000 stores lastFire, and its twin at
        // 1,002,000 gives 2,000 < 90,000 and returns. Test broadcasts skip this check.
        if (!isTest && fid.equals(lfid) && now - lf < 90000) {
            AlarmUtil.log(ctx, "تجاهل تنبيه مكرر " + fid);
            return;
        }
        if (!isTest) {
            // تحقق أن هذا التنبيه تابع لجلسة قائمة
            try {
                String spec = sp.getString("spec", null);
                long specAt = sp.getLong("specAt", 0);
                // The list only counts if it was saved within the last 24 h; with no list or an
                // older one, the alarm goes ahead. Each non-empty line is compared only up to its
                // first '\1' character.
                if (specAt > 0 && spec != null && now - specAt < 86400000L) {
                    boolean found = false;
                    for (String ln : spec.split("\n")) {
                        if (ln.length() == 0) continue;
                        int cx = ln.indexOf('\1');
                        String lid = cx >= 0 ? ln.substring(0, cx) : ln;
                        if (lid.equals(fid)) { found = true; break; }
                    }
                    if (!found) {
                        AlarmUtil.log(ctx, "تجاهل تنبيه لجلسة اتقفلت " + fid);
                        return;
                    }
                }
            } catch (Throwable ig) {}
        }
        try {
            // This is recorded before the foreground check, so a firing silenced because the app
            // is open still blocks its twin.
            sp.edit().putLong("lastFire", now).putString("lastFireId", fid).commit();
        } catch (Throwable ig) {}
        AlarmUtil.log(ctx, "النظام نادى " + fid + " " + fname);

        // لو البرنامج مفتوح وقت التنبيه: لا تصوت، التنبيه من الشاشة
        if (MainActivity.fg && !isTest) {
            AlarmUtil.log(ctx, "البرنامج مفتوح، التنبيه من الشاشة");
            return;
        }
        try { ctx.stopService(new Intent(ctx, GuardService.class)); } catch (Throwable ig) {}

        // صوت + اهتزاز فوريين ومتوازيين
        // goAsync keeps the broadcast alive after onReceive returns so the clip can play, and pr
        // must be finished exactly once.
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Handler h = new Handler(Looper.getMainLooper());
        // The 20 s timeout and the playback callback both post finish to the main looper, and the
        // done flag turns whichever runs second into a no-op.
        final boolean[] done = {false};
        final Runnable finish = new Runnable() { @Override public void run() {
            if (done[0]) return; done[0] = true;
            try { pr.finish(); } catch (Throwable ig) {}
        }};
        h.postDelayed(finish, 20000); // وقت أقصى للبقاء حيّاً
        try { post(ctx, fid, fname, false); } catch (Throwable e) { AlarmUtil.log(ctx, "الإشعار فشل"); }
        AlarmUtil.vibrate(ctx);
        Speaker.play(ctx, Speaker.clipFor(fname), 2, new Speaker.Done() {
            @Override
            public void done(boolean ok) {
                AlarmUtil.log(ctx, ok ? "الصوت تمام" : "الصوت فشل");
                // A failed clip reposts with sound, replacing the silent notification with the
                // insistent alarm tone. finish then runs at once after a failure, or 200 ms after
                // a success.
                if (!ok) { try { post(ctx, fid, fname, true); } catch (Throwable ig) {} }
                h.postDelayed(finish, ok ? 200 : 0);
            }
        });
    }
}
