/*
 * Drives the states grid, a state's channel list and the channel detail screen under Robolectric
 * against the TestStubs backend. It signs in before each test so the screens pass their session
 * check. Each test builds an activity, waits for its asynchronous load and moves the selection
 * with D-pad key presses. It then checks both the golden highlight and the intent that Enter or a
 * click starts. One test changes the JVM default time zone, so the zone is saved before and
 * restored after every test.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.syranix.localtvshareprime.model.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

/** Jobs 3, 5 and 9: the states grid, a state's channels and the channel detail screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The ARGB color the adapters paint on the selected row or cell, compared against item
     * backgrounds below.
     */
    private static final int GOLDEN = 0xFFDAA520;
    /**
     * Saved because TimeZone.setDefault changes the whole JVM and would otherwise leak into later
     * tests.
     */
    private TimeZone deviceZone;

    @Before
    public void signIn() throws Exception {
        deviceZone = TimeZone.getDefault();
        TestStubs.start();
        TestStubs.signIn();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Works only for views whose background was set with setBackgroundColor, which is how both
     * adapters color their items.
     */
    private static int backgroundOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static Intent opened(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call returns the next started
        // activity, not the same one again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void statesGridOpensTheChosenState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridViewStates);
        // The adapter appears only after setup returns, so the test polls for it before counting
        // states.
        TestStubs.waitFor(() -> grid.getAdapter() != null);

        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Bavaria", ((State) grid.getAdapter().getItem(0)).getStateName());

        // Right to Saxony; down would leave the grid, so the selection stays.
        TestStubs.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestStubs.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Polls because the key presses are handled asynchronously; grid child 1 is Saxony, the
        // second state.
        TestStubs.waitFor(() -> backgroundOf(grid.getChildAt(1)) == GOLDEN);
        TestStubs.press(activity, KeyEvent.KEYCODE_ENTER);
        Intent intent = opened(activity);
        assertEquals(StateDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The id arrives as the text "7.0", not "7".
        assertEquals("7.0", intent.getStringExtra("stateID"));
        assertEquals("Saxony", intent.getStringExtra("stateName"));

        // performItemClick uses the grid's item-click path instead of key events, so both a
        // selection with Enter and a click open a state.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("Hesse", opened(activity).getStringExtra("stateName"));
    }

    @Test
    public void enterOnAnEmptyStatesGridOpensNothing() {
        // The state list is shared by every test in the process, so it is saved here and put back
        // in finally even when an assertion fails.
        JsonArray states = TestStubs.backend.states();
        TestStubs.backend.setStates(new JsonArray());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            GridView grid = activity.findViewById(R.id.gridViewStates);
            TestStubs.waitFor(() -> grid.getAdapter() != null);
            // Discards any activity started during setup, so only one started by Enter could be
            // found below.
            shadowOf(activity).clearNextStartedActivities();

            TestStubs.press(activity, KeyEvent.KEYCODE_ENTER);
            // With no items there is no selection, so Enter must start nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            TestStubs.backend.setStates(states);
        }
    }

    @Test
    public void channelsShowTheProgrammeNowOnAndOpenTheStream() {
        // The programme title now on depends on the zone, so the same zone is passed to titleNow
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Intent intent = new Intent().putExtra("stateID", "12.0").putExtra("stateName", "Bavaria");
        StateDetailActivity activity = Robolectric.buildActivity(StateDetailActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewChannels);
        // Waiting for the holder at position 1 ensures both rows are laid out before they are
        // read.
        TestStubs.waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);

        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1 Alpha TV", ((TextView) row.findViewById(R.id.textViewChannelInfo)).getText().toString());
        assertEquals(TestStubs.backend.titleNow(12, "Alpha TV", "1", "Asia/Tokyo"),
                ((TextView) row.findViewById(R.id.textViewProgramTitle)).getText().toString());

        // Down twice: the highlight stops on the last row.
        TestStubs.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        TestStubs.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // With two rows, the second Down press has nowhere to go and the highlight stays on index
        // 1.
        TestStubs.waitFor(() -> backgroundOf(list.findViewHolderForAdapterPosition(1).itemView) == GOLDEN);
        TestStubs.press(activity, KeyEvent.KEYCODE_ENTER);
        Intent stream = opened(activity);
        assertEquals(ChannelStreamActivity.class.getName(), stream.getComponent().getClassName());
        // The state id reaches the stream screen in the same text form it came in with.
        assertEquals("12.0", stream.getStringExtra("stateID"));
        assertEquals("Beta TV", stream.getStringExtra("channelName"));
        assertEquals("2", stream.getStringExtra("channelNumber"));

        // A click on row 0 opens that channel's stream, just as Enter did for row 1.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Alpha TV", opened(activity).getStringExtra("channelName"));

        String token = activity.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("SESSION_TOKEN", null);
        // Fails if any log message written during the test contains the stored session token.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(token)));
    }

    @Test
    public void channelDetailShowsTheNameAndLogo() {
        Intent intent = new Intent().putExtra("channelName", "Alpha TV")
                .putExtra("channelLogo", TestStubs.backend.baseUrl() + "images/alpha.png");
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();

        assertEquals("Alpha TV", ((TextView) activity.findViewById(R.id.textViewChannelName)).getText().toString());
        ImageView logo = activity.findViewById(R.id.imageViewChannelLogo);
        // Glide loads the logo asynchronously, so the test polls until the ImageView has a
        // drawable.
        TestStubs.waitFor(() -> logo.getDrawable() != null);
    }
}
