package com.belvevik.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPageAndBridgeAndTracksForeground() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(shadowOf(a.web).getJavascriptInterface("Android"));
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        try (InputStream page = a.getAssets().open("index.html")) {
            assertTrue(page.available() > 0);
        }
        assertEquals("android.permission.POST_NOTIFICATIONS",
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(MainActivity.fg);
        c.pause();
        assertFalse(MainActivity.fg);
        c.resume();
        assertTrue(MainActivity.fg);
        c.pause().stop().destroy();
    }
}
