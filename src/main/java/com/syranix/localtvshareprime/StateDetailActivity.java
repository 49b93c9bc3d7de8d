/*
 * Shows the channels of one state, whose ID arrives as the "stateID" intent extra, after checking
 * that a session token is stored in the "UserSession" preferences. Without a token it goes to
 * LoginActivity. Otherwise it requests the channel list with the state ID and the device time
 * zone. Rejected or "Login is required" responses also go to login, and a parsed list fills a
 * ChannelAdapter. Touch gestures, adapter clicks and D-pad keys all update the shared
 * selectedPosition and open ChannelStreamActivity through openChannelDetailActivity, which rejects
 * out-of-range positions.
 */
package com.syranix.localtvshareprime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.syranix.localtvshareprime.adapter.ChannelAdapter;
import com.syranix.localtvshareprime.model.Channel;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StateDetailActivity extends AppCompatActivity {

    /**
     * Kept as text and forwarded unchanged to the stream activity. fetchChannels needs it to parse
     * as a number and truncates it, so "12.0" becomes 12.
     */
    private String stateID;
    private String stateName;
    /**
     * Stays null until the first successful fetch. Key handling and openChannelDetailActivity
     * check for this.
     */
    private ChannelAdapter adapter;
    /**
     * Shared by tap gestures, adapter clicks and D-pad keys. Starts at the first row and is passed
     * to each new adapter so the highlight matches.
     */
    private int selectedPosition = 0; // To track the selected position
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_detail);

        stateID = getIntent().getStringExtra("stateID");
        stateName = getIntent().getStringExtra("stateName");

        recyclerView = findViewById(R.id.recyclerViewChannels);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SharedPreferences sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        // Only checked for presence here. The stored token is not sent with the request below.
        String sessionToken = sharedPreferences.getString("SESSION_TOKEN", null);
        Log.d("StateDetailActivity", "Session Token present: " + (sessionToken != null && !sessionToken.isEmpty()));
        // Check if session token exists
        if (sessionToken != null && !sessionToken.isEmpty()) {
            // User is logged in, proceed with loading channels
            fetchChannels();

            // Add touch listener to handle both single tap and double tap
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                // onSingleTapConfirmed fires only once the double-tap timeout has passed. A quick
                // second tap therefore opens the channel without first running the single-tap
                // highlight.
                private GestureDetector gestureDetector = new GestureDetector(StateDetailActivity.this, new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Rows exist only after the adapter is set, so a non-null child means
                        // adapter is non-null. A tap on empty space returns false and is not
                        // consumed.
                        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null) {
                            int position = recyclerView.getChildAdapterPosition(childView);
                            selectedPosition = position;
                            adapter.setSelectedPosition(selectedPosition);
                            Log.d("StateDetailActivity", "Single tap - selectedPosition: " + selectedPosition);
                            return true; // Consume the single tap
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null) {
                            int position = recyclerView.getChildAdapterPosition(childView);
                            selectedPosition = position;
                            // getChildAdapterPosition can give RecyclerView.NO_POSITION (-1) for a
                            // row being removed. openChannelDetailActivity ignores that value.
                            openChannelDetailActivity(selectedPosition); // Open activity on double tap
                            Log.d("StateDetailActivity", "Double tap - selectedPosition: " + position);
                            return true; // Consume the double tap
                        }
                        return false;
                    }
                });

                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // When the detector reports a handled tap, the RecyclerView intercepts the
                    // event, so the rows do not also react to it.
                    return gestureDetector.onTouchEvent(e);
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    // No need to handle touch events here
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                    // No need to handle touch events here
                }
            });

        } else {
            // User is not logged in, redirect to login activity
            redirectToLogin();
        }
    }

    private void fetchChannels() {
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneId = timeZone.getID();

        // A full URL is built and passed to the API, for example stateID "5.0" with zone
        // "America/Chicago" gives ...getChannels.php?stateID=5&timezone=America/Chicago.
        String url = RetrofitClient.getBaseUrl() + "getChannels.php?stateID=" + (int) Double.parseDouble(stateID) + "&timezone=" + timeZoneId;
        Log.d("StateDetailActivity", "Request URL: " + url);

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<JsonElement> call = apiService.getChannels(url);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Any non-2xx status, not only an auth failure, ends this screen and opens login.
                if (!response.isSuccessful()) {
                    Log.e("API_ERROR", "Response not successful. Code: " + response.code());
                    redirectToLogin();
                    return;
                }

                // The body is turned back into text so the login error can be found by substring
                // and then parsed as a list. A null body becomes "null", which Gson parses to a
                // null list and the else branch logs.
                String rawResponse = RetrofitClient.getGson().toJson(response.body());
                Log.d("API_RESPONSE", "Raw response: " + rawResponse);

                // Matches only this exact compact form, with no spaces around the colon.
                if (rawResponse.contains("\"error\":\"Login is required\"")) {
                    Log.d("REDIRECT", "User not logged in. Redirecting to login.");
                    redirectToLogin();
                    return;
                }

                List<Channel> channelList = RetrofitClient.getGson().fromJson(rawResponse, new TypeToken<List<Channel>>() {
                }.getType());
                if (channelList != null) {
                    // Each fetch replaces the adapter and its click listener, keeping the current
                    // selectedPosition highlighted.
                    adapter = new ChannelAdapter(StateDetailActivity.this, channelList, selectedPosition);
                    recyclerView.setAdapter(adapter);

                    // Set listener for both single and double click
                    adapter.setOnItemClickListener(new ChannelAdapter.OnItemClickListener() {
                        @Override
                        public void onItemSingleClick(int position) {
                            // Update selected position and adapter
                            selectedPosition = position;
                            adapter.setSelectedPosition(selectedPosition);
                            openChannelDetailActivity(selectedPosition);
                            Log.d("StateDetailActivity", "Single click listener - selectedPosition: " + selectedPosition);
                        }

                        @Override
                        public void onItemDoubleClick(int position) {
                            selectedPosition = position;
                            openChannelDetailActivity(selectedPosition);
                            Log.d("StateDetailActivity", "Double click listener - selectedPosition: " + selectedPosition);
                        }
                    });

                } else {
                    Log.e("API_ERROR", "Failed to parse channel list.");
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Failure is only logged. The adapter stays null, so keys fall through to the
                // default handling.
                Log.e("API_ERROR", "Request failed: " + t.getMessage());
            }
        });
    }

    // Redirect to login activity and clear the activity stack
    private void redirectToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this screen and any earlier screens, so Back cannot return
        // past the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish(); // Close the current activity
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until a non-empty list is loaded, every key gets the default handling.
        if (adapter == null || adapter.getItemCount() == 0) {
            return super.onKeyDown(keyCode, event);
        }

        int itemCount = adapter.getItemCount();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Movement stops at the ends: with 3 items, UP at 0 and DOWN at 2 leave the
                // position unchanged.
                if (selectedPosition > 0) {
                    selectedPosition--;
                    recyclerView.smoothScrollToPosition(selectedPosition);
                    Log.d("StateDetailActivity", "Key down (UP) - selectedPosition: " + selectedPosition);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedPosition < itemCount - 1) {
                    selectedPosition++;
                    recyclerView.smoothScrollToPosition(selectedPosition);
                    Log.d("StateDetailActivity", "Key down (DOWN) - selectedPosition: " + selectedPosition);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Center and Enter open the channel and return before the highlight update and before
            // the default handling.
            case KeyEvent.KEYCODE_ENTER:
                Log.d("StateDetailActivity", "DPAD Enter - Attempting to open channel at selectedPosition: " + selectedPosition);
                openChannelDetailActivity(selectedPosition);
                return true; // Consume the event
        }

        // Update the highlighted item in the adapter.
        adapter.setSelectedPosition(selectedPosition);
        Log.d("StateDetailActivity", "Key down - selectedPosition: " + selectedPosition);

        // Arrow keys still get the default handling too, so the key is not marked as consumed
        // here.
        return super.onKeyDown(keyCode, event);
    }


    private void openChannelDetailActivity(int position) {
        // Rejects -1 from RecyclerView.NO_POSITION and any position left over from an older,
        // longer list.
        if (adapter == null || adapter.getItemCount() == 0 || position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        Channel selectedChannel = adapter.getChannel(position);
        Intent intent = new Intent(StateDetailActivity.this, ChannelStreamActivity.class);

        // Pass stateID, channel name, and number
        intent.putExtra("stateID", stateID);
        intent.putExtra("channelName", selectedChannel.getName());
        intent.putExtra("channelNumber", selectedChannel.getNumber());

        startActivity(intent);
    }

}
