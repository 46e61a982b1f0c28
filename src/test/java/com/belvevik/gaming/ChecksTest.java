package com.belvevik.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class ChecksTest extends WithScreen {
    @Test
    public void testAlarmRingsWithAppOpen() throws Exception {
        bridge.testAlarm("PS4-9");
        idle(5000);
        assertEquals("PS4-9", text(notice("test")));
        assertEquals(Arrays.asList(clip("clips/t4_9.mp3"), clip("clips/t4_9.mp3")), played);
    }

    @Test
    public void testGuardFiresAfterItsDelay() throws Exception {
        screen.pause();
        bridge.testGuard(1, null);
        ServiceController<GuardService> guard = guardService();
        Thread.sleep(5);
        idle(5000);
        assertEquals(Arrays.asList(clip("clips/t4_1.mp3"), clip("clips/t4_1.mp3")), played);
        assertEquals("PS4-1", text(notice("gPS4-1")));
        guard.destroy();
    }

    @Test
    public void diagReportsLastScheduleAndLog() throws Exception {
        long when = System.currentTimeMillis() + 60000;
        bridge.schedule("s9", when, "PS4-1");
        AlarmUtil.log(app, "quote \" and\nnew line");
        JSONObject d = new JSONObject(bridge.diag());
        assertEquals("s9", d.getString("schedId"));
        assertEquals(when, d.getLong("schedWhen"));
        assertTrue(d.getLong("schedAt") > 0);
        assertEquals("", d.getString("schedErr"));
        assertFalse(d.getBoolean("exactOk"));
        assertTrue(d.getString("log").contains("جدولة s9"));
        assertTrue(d.getString("log").endsWith("quote \" and\nnew line"));
    }
}
