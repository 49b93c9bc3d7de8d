/*
 * Covers the login screen against the TestStubs backend and the session check on MainActivity,
 * StateDetailActivity and ChannelStreamActivity. Every test starts the stubs first. The sign-in
 * tests drive LoginActivity and read the "UserSession" preferences. The gate tests build each
 * screen and expect it to start LoginActivity and finish, either at once when no session is
 * stored, or after the backend refuses the stored one.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: sign in, and the session gate of every screen that needs one. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void startStubs() throws Exception {
        TestStubs.start();
    }

    /**
     * The preferences file LoginActivity writes, read through the application context.
     */
    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE);
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensTheStates() {
        LoginActivity activity = TestStubs.login(TestStubs.USERNAME, TestStubs.PASSWORD);
        // The login reply is handled asynchronously, and finishing shows that the success path
        // ran.
        TestStubs.waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(session().getBoolean("isLoggedIn", false));
        // Only presence is checked, because the token's value comes from the backend.
        assertFalse(session().getString("SESSION_TOKEN", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessageAndStays() {
        LoginActivity activity = TestStubs.login(TestStubs.USERNAME, "wrong");
        // The toast appears only once the asynchronous reply arrives.
        TestStubs.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed login leaves both keys absent, not set to false or empty.
        assertFalse(session().contains("isLoggedIn"));
        assertFalse(session().contains("SESSION_TOKEN"));
    }

    /** The screens that need a session: the states, a state's channels and a channel's stream. */
    private static Activity[] openScreens() {
        // Gives the stream screen the state id, channel name and number that StateDetailActivity
        // sends it.
        Intent toStream = new Intent().putExtra("stateID", "12.0").putExtra("channelName", "Alpha TV").putExtra("channelNumber", "1");
        return new Activity[] {
                Robolectric.buildActivity(MainActivity.class).setup().get(),
                Robolectric.buildActivity(StateDetailActivity.class, new Intent().putExtra("stateID", "12.0")).setup().get(),
                Robolectric.buildActivity(ChannelStreamActivity.class, toStream).setup().get(),
        };
    }

    @Test
    public void everyScreenWithoutASessionOpensLogin() {
        for (Activity screen : openScreens()) {
            // Asserted right after setup without waiting: with no stored session the redirect
            // happens during creation.
            assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aSessionTheBackendRejectsOpensLogin() {
        // A token is now stored locally, but after endSessions the backend no longer accepts it.
        TestStubs.signIn();
        TestStubs.backend.endSessions();

        for (Activity screen : openScreens()) {
            // Here a screen learns of the refusal only from a backend reply, so the test waits for
            // each one to finish.
            TestStubs.waitFor(screen::isFinishing);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
