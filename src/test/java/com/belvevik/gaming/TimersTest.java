package com.belvevik.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Vibrator;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

public class TimersTest extends WithScreen {
    final long end = System.currentTimeMillis() + 600000;
    final String spec = "s1\u0001" + end + "\u0001PS5-12";

    SharedPreferences prefs() {
        return app.getSharedPreferences(AlarmUtil.PREFS, Context.MODE_PRIVATE);
    }

    void fireAll() {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) alarms().fireAlarm(a);
        idle(5000);
    }

    int rings(String id) {
        return prefs().getString("log", "").split("النظام نادى " + id + " ", -1).length - 1;
    }

    @Test
    public void startSchedulesTwoAlarmsAndStartsGuard() {
        bridge.schedule("s1", end, "PS5-12");
        bridge.guard(spec);
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) assertEquals(end, a.getTriggerAtMs());
        assertNotNull(alarms().getScheduledAlarms().get(0).getAlarmClockInfo());
        assertEquals(spec, prefs().getString("spec", null));
        assertTrue(prefs().getLong("specAt", 0) > 0);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(GuardService.class.getName(), svc.getComponent().getClassName());
        assertEquals(spec, svc.getStringExtra("spec"));
    }

    @Test
    public void endCancelsBothAlarmsAndStopsGuard() {
        bridge.schedule("s1", end, "PS5-12");
        bridge.guard(spec);
        ServiceController<GuardService> guard = guardService();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        bridge.guard(spec);   // a second start while the guard runs
        guard.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        bridge.cancel("s1");
        bridge.guard("");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("", prefs().getString("spec", null));
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        guard.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void ringsWithAppClosed() throws Exception {
        bridge.schedule("s1", end, "PS5-12");
        bridge.guard(spec);
        screen.pause();
        fireAll();
        Notification n = notice("s1");
        assertEquals("PS5-12", text(n));
        assertEquals("zg_timer_quiet_v11", n.getChannelId());
        assertTrue(Arrays.equals(AlarmReceiver.PAT, shadowOf(app.getSystemService(Vibrator.class)).getPattern()));
        assertEquals(Arrays.asList(clip("clips/t5_12.mp3"), clip("clips/t5_12.mp3")), played);
    }

    @Test
    public void ringsOnScreenWithAppOpen() throws Exception {
        bridge.schedule("s1", end, "PS5-12");
        bridge.guard(spec);
        fireAll();
        assertNull(notice("s1"));
        assertTrue(played.isEmpty());
        bridge.play("PS5-12");
        idle(5000);
        assertEquals(Arrays.asList(clip("clips/t5_12.mp3"), clip("clips/t5_12.mp3")), played);
    }

    @Test
    public void guardShowsNearestFiresAtEndAndStops() throws Exception {
        long now = System.currentTimeMillis();
        screen.pause();
        bridge.guard("a\u0001" + (now - 1) + "\u0001PS4-2\nb\u0001" + (now + 600000) + "\u0001PS5-1\nc\u0001"
            + (now + 900000) + "\u0001PS5-3");
        ServiceController<GuardService> guard = guardService();
        assertEquals("PS4-2 \u00b7 باقي 00:00 (+2)", text(shadowOf(guard.get()).getLastForegroundNotification()));
        idle(5000);
        assertEquals(Arrays.asList(clip("clips/t4_2.mp3"), clip("clips/t4_2.mp3")), played);
        assertEquals("PS4-2", text(notice("gPS4-2")));
        assertTrue(text(shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(GuardService.NOTIFICATION_ID)).matches("PS5-1 \u00b7 باقي 09:5\\d \\(\\+1\\)"));
        guard.withIntent(new Intent("stop")).startCommand(0, 2);
        assertTrue(shadowOf(guard.get()).isStoppedBySelf());
        guard.destroy();

        bridge.guard("d\u0001" + (now - 1) + "\u0001PS4-4");
        guard = guardService();
        idle(50000);
        assertTrue(shadowOf(guard.get()).isStoppedBySelf());
        guard.destroy();
    }

    @Test
    public void receiverDropsTwinsAndEndedSessions() {
        screen.pause();
        bridge.schedule("s1", end, "PS5-12");
        bridge.schedule("s2", end, "PS4-1");
        bridge.guard(spec);
        fireAll();
        assertEquals(1, rings("s1"));
        assertEquals(0, rings("s2"));
        // A list older than a day no longer counts, and a twin more than 90 s later rings again.
        prefs().edit().putLong("specAt", System.currentTimeMillis() - 90000000L).putLong("lastFire", 1).commit();
        app.sendBroadcast(AlarmUtil.fireIntent(app, "s2", "PS4-1"));
        app.sendBroadcast(AlarmUtil.fireIntent(app, "s2", "PS4-1"));
        idle(5000);
        assertEquals(1, rings("s2"));
    }

    @Test
    public void failedClipRepostsWithSound() {
        clipsFail = true;
        screen.pause();
        app.sendBroadcast(AlarmUtil.fireIntent(app, "s1", "PS4-1"));
        idle(5000);
        Notification n = notice("s1");
        assertEquals("zg_timer_sound_v11", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void clipForMatchesStationNames() {
        assertEquals("clips/t5_12.mp3", Speaker.clipFor("ps5 - 12"));
        assertEquals("clips/t4_7.mp3", Speaker.clipFor("PS4-07"));
        assertEquals("clips/t4_1.mp3", Speaker.clipFor(" PS4_1 "));
        assertEquals("clips/generic.mp3", Speaker.clipFor("PS4-13"));
        assertEquals("clips/generic.mp3", Speaker.clipFor("PS6-1"));
        assertEquals("clips/generic.mp3", Speaker.clipFor(null));
    }

    @Test
    public void leftFormatsTimeLeft() {
        assertEquals("00:00", GuardService.left(-5000));
        assertEquals("01:05", GuardService.left(65999));
        assertEquals("1:00:01", GuardService.left(3601000));
    }
}
