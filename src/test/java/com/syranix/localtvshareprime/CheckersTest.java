/*
 * Runs SignalStrengthChecker and ServerHealthChecker the way the app builds them, against the
 * TestStubs Tvheadend server and backend, after signing in. Each signal check installs a tuner
 * JSON on the Tvheadend side and waits for the callback. It then checks that the score was also
 * written to the backend under that channel id. The health test collects every reported server and
 * compares each report with the status the backend recorded.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.syranix.localtvshareprime.model.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Jobs 4 and 7: server health and signal strength, as the app creates the checkers. */
@RunWith(RobolectricTestRunner.class)
public class CheckersTest {
    /**
     * The tuner the Tvheadend side had before the test, put back afterwards because the tests
     * replace it for the whole process.
     */
    private JsonObject standInTuner;

    @Before
    public void signIn() throws Exception {
        TestStubs.start();
        TestStubs.signIn();
        standInTuner = TestStubs.tvheadend.tuner();
    }

    @After
    public void restoreTuner() {
        TestStubs.tvheadend.setTuner(standInTuner);
    }

    /**
     * Builds one input's readings in four fields: the signal and snr values, each with its scale.
     */
    private static JsonObject tuner(int signal, int signalScale, int snr, int snrScale) {
        JsonObject tuner = new JsonObject();
        tuner.addProperty("signal", signal);
        tuner.addProperty("signal_scale", signalScale);
        tuner.addProperty("snr", snr);
        tuner.addProperty("snr_scale", snrScale);
        return tuner;
    }

    /** Runs the checker for channelID against the Tvheadend stand-in; -1 for onError. */
    private static int check(int channelID, String password, JsonObject tuner) {
        TestStubs.tvheadend.setTuner(tuner);
        // The one-element array lets the anonymous callback hand back a result; MIN_VALUE marks
        // "no callback yet", since -1 and 0 are real outcomes.
        int[] result = {Integer.MIN_VALUE};
        new SignalStrengthChecker("http://127.0.0.1:" + TestStubs.tvheadend.port(), "tvuser", password, channelID,
                new SignalStrengthChecker.SignalStrengthCallback() {
                    @Override
                    public void onSignalStrengthCalculated(int signalStrength) {
                        result[0] = signalStrength;
                    }

                    @Override
                    public void onError(String message) {
                        result[0] = -1;
                    }
                }).checkSignalStrength();
        // The checker answers asynchronously, so the result is polled for.
        TestStubs.waitFor(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    /**
     * Traced for 902: 50/100 × 70 = 35, plus 30/100 × 30 = 9, gives 44. For 905, 32768/65535 × 70
     * is just over 35 and 16384/65535 × 30 just over 7.5. The expected 42 shows the fraction is
     * dropped, not rounded up.
     */
    @Test
    public void signalIsScoredByItsScaleAndStoredForTheChannel() {
        // Scale 2, -60 dBm: half of -90..-30 dBm, weighted 70 %; no snr.
        assertEquals(35, check(901, "tvpass", tuner(-60000, 2, 0, 1)));
        // Plain scale: 50 % signal and 30 % snr.
        assertEquals(44, check(902, "tvpass", tuner(50, 100, 30, 100)));
        // Scale 1 is relative, 65535 being 100 %: half the signal and a quarter of the snr.
        assertEquals(42, check(905, "tvpass", tuner(32768, 1, 16384, 1)));
        // No inputs at all.
        assertEquals(0, check(903, "tvpass", null));

        // The backend writes follow the callbacks, so the test waits until all three stored values
        // exist; 905's is never read back.
        TestStubs.waitFor(() -> TestStubs.backend.signalStrength(901) != null
                && TestStubs.backend.signalStrength(902) != null && TestStubs.backend.signalStrength(903) != null);
        assertEquals(Integer.valueOf(35), TestStubs.backend.signalStrength(901));
        assertEquals(Integer.valueOf(44), TestStubs.backend.signalStrength(902));
        assertEquals(Integer.valueOf(0), TestStubs.backend.signalStrength(903));
    }

    /**
     * A wrong Tvheadend password ends in onError, and no signal strength is then written for
     * channel 904.
     */
    @Test
    public void aRefusedAccountStoresNothing() {
        assertEquals(-1, check(904, "wrong", standInTuner));
        assertNull(TestStubs.backend.signalStrength(904));
    }

    @Test
    public void serverHealthProbesEachServerAndReportsIt() {
        // Keyed by tvid, holding the online flag reported for each server.
        Map<Integer, Boolean> reported = new ConcurrentHashMap<>();
        new ServerHealthChecker().checkServersHealth(new ServerHealthChecker.ServerHealthCallback() {
            @Override
            public void onHealthCheckComplete(Server server, boolean isOnline) {
                reported.put(server.getTvid(), isOnline);
            }

            @Override
            public void onError(String message) {
            }
        });
        // Waits for both callback reports and both backend writes, which arrive independently.
        TestStubs.waitFor(() -> reported.size() == 2 && TestStubs.backend.serverStatus(2) != null
                && TestStubs.backend.serverStatus(1) != null);

        // Server 1 answers and is reported online, server 2 is reported offline, and the backend
        // stores the same as "online" and "offline".
        assertEquals(true, reported.get(1));
        assertEquals(false, reported.get(2));
        assertEquals("online", TestStubs.backend.serverStatus(1));
        assertEquals("offline", TestStubs.backend.serverStatus(2));
    }
}
