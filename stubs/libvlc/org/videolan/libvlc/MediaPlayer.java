/*
 * Stand-in for libVLC's MediaPlayer. play() opens the media's http URI off the main thread (the
 * URI's user:password sent as basic auth) and reports on the main thread: Playing when the stream
 * answers with data, EncounteredError when it can't be opened. It decodes and draws nothing.
 * stop() and release() on a released player throw, where the freed native player would crash.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private volatile boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        Uri uri = media.getUri();
        // libVLC reports Opening and Buffering before Playing and then keeps decoding. Here each
        // call posts a single event, once one byte has been read or the open has failed.
        new Thread(() -> report(opens(uri) ? Event.Playing : Event.EncounteredError)).start();
    }

    /**
     * In libVLC, stop() ends playback and leads to a Stopped event. Here nothing is stopped or
     * reported, and an earlier play() can still post its event afterwards.
     */
    public void stop() {
        checkNotReleased();
    }

    /** No event reaches the listener after this. */
    public void release() {
        checkNotReleased();
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("MediaPlayer already released");
        }
    }

    private static boolean opens(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath()).openConnection();
            if (uri.getUserInfo() != null) {
                String credentials = Base64.getEncoder().encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream stream = connection.getInputStream()) {
                return stream.read() != -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void report(int type) {
        mainThread.post(() -> {
            if (!released && listener != null) {
                listener.onEvent(new Event(type));
            }
        });
    }
}
