/*
 * Launches MainActivity under Robolectric with TestStubs running. If it finishes right after
 * starting another screen, as it does without a session, that screen is built from the started
 * intent. It then walks the content view and prints each visible text view with its resource name
 * and text, or its hint in brackets when the text is empty.
 */
package com.syranix.localtvshareprime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the launcher activity, MainActivity, under Robolectric with the
 * backend and Tvheadend stand-ins running, follows where it leads and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        TestStubs.start();
        System.out.println("Backend stand-in: " + TestStubs.backend.baseUrl());
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only a redirect is followed: an activity started while the screen stays open is ignored.
        if (next != null && screen.isFinishing()) {
            // The class comes from the intent's component name, and the same intent is passed so
            // the new screen receives its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Landed on " + screen.getClass().getSimpleName() + ", showing:");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Buttons and edit fields are TextViews too, so they are printed; an invisible TextView is
        // skipped, but a ViewGroup is walked whatever its visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // Views without an id print an empty name before the colon.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
