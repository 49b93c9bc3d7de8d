/*
 * Robolectric tests for ChannelStreamActivity, run against the backend and Tvheadend stub servers.
 * Before each test the shared servers are started, a user signs in, and Alpha TV of state 12 is
 * opened. The tests then check three things: source fallback, destroying the activity after every
 * source failed, and the Enter-key overlay. Network replies and player events arrive on other
 * threads and are posted to the main looper. So every check that depends on them goes through
 * TestStubs.waitFor, which idles that looper until the condition holds.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

/** Jobs 6, 7 and 8: a channel plays its first working source, its signal is stored, the overlay. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private ChannelStreamActivity activity;

    @Before
    public void openAlphaTv() throws Exception {
        TestStubs.start();
        TestStubs.signIn();
        // stateID is sent as "12.0", which the backend stub's stateOf truncates to 12. The
        // backend's findChannel compares both channelName and channelNumber as exact strings, so
        // both must match an entry in the data.
        Intent intent = new Intent().putExtra("stateID", "12.0").putExtra("channelName", "Alpha TV").putExtra("channelNumber", "1");
        activity = Robolectric.buildActivity(ChannelStreamActivity.class, intent).setup().get();
    }

    @Test
    public void deadFirstSourceFallsThroughToTheSecondWhoseSignalIsStored() {
        // Source 121 is on a server where nothing listens; source 122 plays.
        TestStubs.waitFor(() -> TestStubs.backend.signalStrength(122) != null);

        assertNull(TestStubs.backend.signalStrength(121));
        // The stand-in's tuner: -48 dBm on scale 2 gives 70 %, its snr clamps to 100 %.
        assertEquals(Integer.valueOf(79), TestStubs.backend.signalStrength(122));
    }

    @Test
    public void leavingAChannelWhoseSourcesAllFailed() {
        // Gamma TV's only source is on a server where nothing listens.
        Intent intent = new Intent().putExtra("stateID", "7.0").putExtra("channelName", "Gamma TV").putExtra("channelNumber", "5");
        ActivityController<ChannelStreamActivity> gamma = Robolectric.buildActivity(ChannelStreamActivity.class, intent).setup();
        // This waits for the activity's own log line saying it ran out of sources, so destroy() is
        // called only after every failure has been handled.
        TestStubs.waitFor(() -> ShadowLog.getLogsForTag("ChannelStream").stream()
                .anyMatch(log -> log.msg.equals("No more streams available to try.")));

        // The stub MediaPlayer throws on stop() or release() after it has been released. So if the
        // activity released its player twice on the way out, this call would fail.
        gamma.destroy();
        assertTrue(gamma.get().isDestroyed());
    }

    @Test
    public void enterTogglesTheOverlayWithTheProgrammeNowOn() {
        View overlay = activity.findViewById(R.id.overlayLayout);
        TextView programTitle = activity.findViewById(R.id.programTitle);
        assertEquals(View.GONE, overlay.getVisibility());

        TestStubs.press(activity, KeyEvent.KEYCODE_ENTER);
        // The expected title comes from the backend's own schedule lookup, in the JVM's default
        // zone, so it matches only if the activity asks for the programme in that same zone.
        String title = TestStubs.backend.titleNow(12, "Alpha TV", "1", TimeZone.getDefault().getID());
        // The title is filled in asynchronously after the key press, so the test waits for it
        // before checking the overlay's visibility.
        TestStubs.waitFor(() -> title.equals(programTitle.getText().toString()));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("1 Alpha TV", ((TextView) activity.findViewById(R.id.channelInfo)).getText().toString());

        TestStubs.press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
