/*
 * Shared fixture for the Robolectric tests. start() launches the Tvheadend stub first, because the
 * backend's data needs its port, then the backend, and points RetrofitClient at it through a
 * system property. signIn() drives LoginActivity through its widgets with credentials that must
 * match the backend data's users. waitFor() pumps the main looper so that replies posted from
 * network threads get handled.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syranix.localtvshareprime.network.RetrofitClient;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;
import stubs.TvheadendStub;

/** Runs the backend and Tvheadend stand-ins, points the app at them, and signs in as a user. */
final class TestStubs {
    static final String USERNAME = "viewer";
    static final String PASSWORD = "tv-secret";

    static TvheadendStub tvheadend;
    static BackendStub backend;

    private TestStubs() {
    }

    static synchronized void start() throws IOException {
        // The servers are started once and kept for the rest of the JVM. Their in-memory state,
        // such as sessions and stored signal strengths, carries over from one test to the next.
        if (backend == null) {
            tvheadend = TvheadendStub.start();
            backend = BackendStub.start(tvheadend.port());
        }
        System.setProperty(RetrofitClient.BACKEND_URL_PROPERTY, backend.baseUrl());
    }

    /** Types the credentials into LoginActivity and presses buttonLogin. */
    static LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    static void signIn() {
        LoginActivity activity = login(USERNAME, PASSWORD);
        // LoginActivity finishing is taken as the sign that the login went through. If it never
        // finishes, waitFor fails after about ten seconds.
        waitFor(activity::isFinishing);
    }

    /** Presses and releases a key on the activity's window. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 25 ms make the ten seconds. Each round first idles the main looper so
        // posted callbacks run, then sleeps so network threads can progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps going; the final assert alone
                // decides the outcome.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
