package com.belvevik.gaming;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Opens MainActivity as Android would and records which asset clips the media player is given. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithScreen {
    Application app;
    ActivityController<MainActivity> screen;
    MainActivity.Bridge bridge;
    final List<DataSource> played = new ArrayList<>();
    boolean clipsFail;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // An asset clip is known by its offset inside the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return clipsFail ? null : new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MainActivity.Bridge) shadowOf(screen.get().web).getJavascriptInterface("Android");
    }

    @After
    public void close() {
        if (MainActivity.fg) screen.pause();
    }

    DataSource clip(String name) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource("apk@" + fd.getStartOffset());
        }
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the guard service that the app last started. */
    ServiceController<GuardService> guardService() {
        return Robolectric.buildService(GuardService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    Notification notice(String id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Waits for the next call that the app makes into the page. */
    String nextPageCall(String before) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(screen.get().web).getLastEvaluatedJavascript();
            if (js != null && js != before) return js;
            Thread.sleep(50);
        }
        fail("the page got no answer");
        return null;
    }
}
