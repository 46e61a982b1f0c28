package com.belvevik.gaming;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, as Android would (create, start, resume) and
 * prints what its screen loaded. Run alone by the README's start command; the name keeps it out of
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        try (BufferedReader page = new BufferedReader(new InputStreamReader(a.getAssets().open("index.html"), "UTF-8"))) {
            String html = page.lines().collect(Collectors.joining("\n"));
            System.out.println("MainActivity is showing " + url + " (" + html.length() + " characters, title "
                + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + "), in front: " + MainActivity.fg);
        }
        System.out.println("bridge \"Android\" attached: " + shadowOf(a.web).getJavascriptInterface("Android"));
    }
}
