/*
 * Shared helpers for the alarm feature. schedule registers each alarm twice with AlarmManager, and
 * cancel removes both by rebuilding PendingIntents with the same action and request codes. Each
 * step writes a line to a rolling diagnostic log in the preferences file that AlarmReceiver also
 * reads and writes.
 */
package com.belvevik.gaming;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// دوال مساعدة مشتركة + سجل فحص على الهاتف للتشخيص.
public class AlarmUtil {
    /**
     * Name of the preferences file that holds the log, the scheduling status and the keys
     * AlarmReceiver checks.
     */
    static final String PREFS = "zg";

    static int piFlags() {
        // Update-current lets a rebuilt intent refresh its stored extras, such as name.
        // Immutability is added from API 23, since newer platforms require a mutability flag.
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    // يفتح MainActivity عند الضغط على التنبيه
    static PendingIntent showPi(Context ctx) {
        return PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), piFlags());
    }

    static Intent fireIntent(Context ctx, String id, String name) {
        Intent it = new Intent(ctx, AlarmReceiver.class);
        // A per-id action keeps the PendingIntents of different alarms distinct, because intent
        // matching ignores extras.
        it.setAction("zg.alarm." + id);
        it.putExtra("id", id);
        it.putExtra("name", name == null ? "" : name);
        return it;
    }

    static PendingIntent piFor(Context ctx, String id, String name, int mode) {
        // The request code id.hashCode() + mode separates the two registrations of one alarm (mode
        // 0 and 7919). cancel rebuilds both with the same modes, and its empty name still matches
        // because extras are not compared.
        return PendingIntent.getBroadcast(ctx, id.hashCode() + mode, fireIntent(ctx, id, name), piFlags());
    }

    static String hm(long ms) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ms));
    }

    // يُضاف سطر للسجل مع الإبقاء على آخر الأسطر فقط
    static void log(Context ctx, String msg) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String old = sp.getString("log", "");
            String[] lines = old.length() == 0 ? new String[0] : old.split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.length - 11); i < lines.length; i++)
                if (lines[i].length() > 0) sb.append(lines[i]).append('\n');
            sb.append(hm(System.currentTimeMillis())).append(' ').append(msg);
            sp.edit().putString("log", sb.toString()).commit();
        } catch (Throwable ignored) {}
    }

    static void schedule(Context ctx, String id, long when, String name) {
        String err = "";
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = piFor(ctx, id, name, 0);
            try {
                // المسار الأول: setAlarmClock
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, showPi(ctx)), pi);
            } catch (Throwable t) { err += "clock:" + t.getClass().getSimpleName(); }
            // This second registration does not depend on the first. On API 31+ without
            // exact-alarm permission, it falls back to an inexact idle-allowed alarm.
            try {
                PendingIntent pi2 = piFor(ctx, id, name, 7919);
                if (Build.VERSION.SDK_INT >= 31) {
                    if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi2);
                    else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi2);
                } else if (Build.VERSION.SDK_INT >= 23) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi2);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, when, pi2);
                }
            } catch (Throwable t) { err += "|exact:" + t.getClass().getSimpleName(); }
        } catch (Throwable t) { err += "|fatal:" + t.getClass().getSimpleName(); }
        // err joins the simple exception class names from each failed path, so the outcome of the
        // last scheduling attempt can be read back later.
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("schedWhen", when).putLong("schedAt", System.currentTimeMillis())
                .putString("schedId", id == null ? "" : id).putString("schedErr", err)
                .commit();
        } catch (Throwable ignored) {}
        log(ctx, "جدولة " + id + " الساعة " + hm(when) + (err.length() == 0 ? "" : " خطأ " + err));
    }

    static void cancel(Context ctx, String id) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent p1 = piFor(ctx, id, "", 0), p2 = piFor(ctx, id, "", 7919);
            am.cancel(p1); am.cancel(p2);
            log(ctx, "إلغاء " + id);
        } catch (Throwable ignored) {}
    }

    // اهتزاز بخصائص صوت المنبّه
    static void vibrate(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // A repeat index of -1 plays the pattern once, and the attributes tag the vibration as
            // an alarm.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(AlarmReceiver.PAT, -1), aa);
            else v.vibrate(AlarmReceiver.PAT, -1, aa);
        } catch (Throwable ignored) {}
    }

    // هل منبّه "دقيق بدقة" مسموح؟ (Android 12+ يحتاج إذن خاص)
    static boolean exactOk(Context ctx) {
        try {
            // Any exception is reported as not allowed.
            if (Build.VERSION.SDK_INT < 31) return true;
            return ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
        } catch (Throwable e) { return false; }
    }

    /**
     * Escapes text for a double-quoted literal. Quote and backslash get a backslash, newline and
     * carriage return become \n and \r, other control characters become a space, and null gives
     * "". For example, a"b followed by a newline becomes a\"b\n.
     */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }
}
