/*
 * Picks an asset clip for a device name and plays it a set number of times on the main thread
 * through MediaPlayer. play builds one Runnable that, on each run, uses up one repetition and
 * starts a fresh player. That player's completion listener releases it and reposts the same
 * Runnable after GAP_MS, so plays run one after another and never overlap. A shared finished flag
 * makes sure Done fires at most once: true when the repetitions run out, false on the first error
 * or exception.
 */
package com.belvevik.gaming;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays packaged voice clips from the app's assets with MediaPlayer,
 * repeating a clip a given number of times with a constant gap between
 * plays.
 */
public class Speaker {

    /** Constant gap between consecutive plays (ms). */
    private static final long GAP_MS = 700;

    /**
     * The packaged clip for a name: "PS4 - 7" / "PS5-12" -> its own
     * clip; anything else -> the generic clip.
     */
    static String clipFor(String name) {
        // A null name becomes empty, which fails the match and so gets the generic clip.
        if (name == null) name = "";
        // Case and spacing are ignored, and one of - . _ may separate the parts: "ps5 - 12" gives
        // clips/t5_12.mp3 and "PS4-07" gives clips/t4_7.mp3, while "PS4-13" or "PS6-1" gives the
        // generic clip.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)^\\s*ps\\s*([45])\\s*[-._ ]*\\s*(\\d{1,2})\\s*$")
                .matcher(name);
        if (m.matches()) {
            int num = Integer.parseInt(m.group(2));
            if (num >= 1 && num <= 12) {
                return "clips/t" + m.group(1) + "_" + num + ".mp3";
            }
        }
        return "clips/generic.mp3";
    }

    /** Plays one clip {@code count} times, then reports the result once. */
    static void play(final Context ctx, final String clip, final int count,
                     final Done done) {
        final Handler h = new Handler(Looper.getMainLooper());
        // Single-element arrays let the anonymous listeners change state that all repetitions
        // share.
        final boolean[] finished = {false};
        final int[] remaining = {count};

        final Runnable[] playOnce = new Runnable[1];
        final AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        playOnce[0] = new Runnable() {
            @Override
            public void run() {
                // Stops any repost that is still queued after an error has already been reported.
                if (finished[0]) return;
                // With count 3, runs 1 to 3 play the clip and run 4 reports true; a count of zero
                // or less reports true without playing anything.
                if (remaining[0] <= 0) {
                    // All iterations played.
                    finished[0] = true;
                    if (done != null) done.done(true);
                    return;
                }
                remaining[0]--;
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setAudioAttributes(aa);
                    // Asset FDs carry their byte offset inside the APK;
                    // setDataSource(path) has no notion of it.
                    android.content.res.AssetFileDescriptor afd =
                            ctx.getAssets().openFd(clip);
                    mp.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();

                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer p) {
                            try { p.release(); } catch (Throwable ignored) {}
                            // The gap is counted from the end of one play, so each repetition
                            // waits for the one before it to finish.
                            h.postDelayed(playOnce[0], GAP_MS);
                        }
                    });
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer p,
                                               int what, int extra) {
                            try { p.release(); } catch (Throwable ignored) {}
                            if (!finished[0]) {
                                finished[0] = true;
                                if (done != null) done.done(false);
                            }
                            // Returning true marks the error as handled, so the completion
                            // listener does not also fire and queue another play.
                            return true;
                        }
                    });

                    // Synchronous prepare runs on the main thread, and any failure here falls to
                    // the catch below.
                    mp.prepare();
                    // Pin playback to normal speed and pitch.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        try {
                            android.media.PlaybackParams pp =
                                    new android.media.PlaybackParams();
                            pp.setSpeed(1.0f).setPitch(1.0f);
                            mp.setPlaybackParams(pp);
                        } catch (Throwable ignored) { }
                    }
                    mp.start();
                } catch (Throwable t) {
                    // mp stays null if the constructor itself threw.
                    if (mp != null) {
                        try { mp.release(); } catch (Throwable ignored) {}
                    }
                    if (!finished[0]) {
                        finished[0] = true;
                        if (done != null) done.done(false);
                    }
                }
            }
        };
        // Short delay before the first play.
        h.postDelayed(playOnce[0], 600);
    }

    /** End-of-session callback: ok is false if playback failed. */
    public interface Done { void done(boolean ok); }
}
