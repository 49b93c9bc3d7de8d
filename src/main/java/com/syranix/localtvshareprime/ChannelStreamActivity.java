/*
 * Plays a live channel full screen through LibVLC when a stored session token exists, and
 * otherwise sends the user to login. onCreate reads the state, channel name and channel number
 * extras and asks the server for matching channel sources. The returned list is played one entry
 * at a time; any error, stop or end event releases the player and moves on to the next source.
 * Once playback starts, a SignalStrengthChecker runs for that source. A double tap on the video,
 * or the D-pad center or Enter key, toggles an info overlay that a second request refreshes each
 * time it is shown.
 */
package com.syranix.localtvshareprime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.syranix.localtvshareprime.model.Channel;
import com.syranix.localtvshareprime.model.ChannelInfoResponse;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelStreamActivity extends AppCompatActivity {
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private VLCVideoLayout videoLayout;
    private SignalStrengthChecker signalStrengthChecker;
    /**
     * Window in milliseconds in which a second ACTION_UP counts as a double tap.
     */
    private static final long DOUBLE_TAP_DELAY = 300;
    /**
     * Set by a first tap and cleared by a second tap or by the delayed reset; both run on the main
     * thread, so no locking is needed.
     */
    private boolean isSingleTap = false;
    private Handler doubleTapHandler;
    private View overlay;
    /**
     * Sources returned by fetchChannelData, assigned only when the server sends a non-empty list,
     * before tryNextStream first reads it.
     */
    private List<Channel> channelList;
    private TextView channelNumberName;
    private TextView programTitle;
    private TextView programDescription;
    private ImageView channelLogo;
    /**
     * Index in channelList of the source now being tried; reset to 0 for each new list and
     * advanced by one per failed source.
     */
    private int currentChannelIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        String sessionToken = preferences.getString("SESSION_TOKEN", null);
        Log.d("SESSION_CHECK", "Session Token present in ChannelStreamActivity: "
                + (sessionToken != null && !sessionToken.isEmpty()));

        // A null or empty token redirects, and the else branch keeps the layout and player from
        // being set up, since redirectToLogin does not return from onCreate.
        if (sessionToken == null || sessionToken.isEmpty()) {
            redirectToLogin();
        }
        else{
            setContentView(R.layout.activity_channel_stream);

            // Hides the status and navigation bars; IMMERSIVE_STICKY lets them show briefly on a
            // swipe and hide again without resetting the flags.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Keeps the display on during playback, which has no user input to reset the screen
            // timeout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            videoLayout = findViewById(R.id.videoLayout);
            overlay = findViewById(R.id.overlayLayout);

            channelLogo = findViewById(R.id.channelLogo);
            channelNumberName = findViewById(R.id.channelInfo);
            programTitle = findViewById(R.id.programTitle);
            programDescription = findViewById(R.id.programDescription);

            // Bound to the main looper so the delayed reset of isSingleTap runs on the same thread
            // as the touch listener.
            doubleTapHandler = new Handler(Looper.getMainLooper());

            // These extras are read again in fetchChannelInfo each time the overlay opens.
            String stateID = getIntent().getStringExtra("stateID");
            String cName = getIntent().getStringExtra("channelName");
            String cNumber = getIntent().getStringExtra("channelNumber");

            fetchChannelData(stateID, cName, cNumber);

            // A second tap within DOUBLE_TAP_DELAY toggles the overlay
            videoLayout.setOnTouchListener((v, event) -> {
                // Only ACTION_UP counts: a first up sets isSingleTap and schedules its reset 300
                // ms later, and an up before then finds it true, clears it and toggles the
                // overlay. Returning true for every event keeps the layout receiving the rest of
                // each gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isSingleTap) {
                        isSingleTap = false;
                        toggleOverlay();
                    } else {
                        isSingleTap = true;
                        doubleTapHandler.postDelayed(() -> isSingleTap = false, DOUBLE_TAP_DELAY);
                    }
                }
                return true;
            });
        }
    }

    private void fetchChannelData(String stateID, String cName, String cNumber) {
        // The complete URL is handed to the API call, so the query string is built by hand here.
        String baseUrl = RetrofitClient.getBaseUrl() + "getSpecificChannel.php";

        // stateID arrives as a string that may hold a decimal, e.g. "12.0" becomes 12; a
        // non-numeric or null extra makes parseDouble throw before any request is sent.
        int stateId = (int) Double.parseDouble(stateID);

        // Uri.encode keeps spaces and symbols in the name and number intact inside the query
        // string.
        String requestUrl = baseUrl + "?stateID=" + stateId + "&cName=" + Uri.encode(cName) + "&cNumber=" + Uri.encode(cNumber);
        Log.d("ChannelStream", "Request URL: " + requestUrl);


        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<JsonElement> call = apiService.getSpecificChannel(requestUrl);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Any non-2xx status sends the user to login.
                if (!response.isSuccessful()) {
                    Log.e("API_ERROR", "Response not successful. Code: " + response.code());
                    redirectToLogin();
                    return;
                }
                try {
                    // The body is turned back into JSON text so it can be searched for an error
                    // key and then parsed as a typed list.
                    String rawResponse = RetrofitClient.getGson().toJson(response.body());
                    Log.d("API_RESPONSE", "Raw response received, length: " + rawResponse.length());

                    // An error is detected by the quoted key appearing anywhere in the text, and
                    // it also redirects to login.
                    if (rawResponse.contains("\"error\"")) {
                        Log.e("API_ERROR", "API returned an error: " + rawResponse);
                        redirectToLogin();
                        return;
                    }

                    // The TypeToken carries the generic List<Channel> type that Gson needs to
                    // build Channel objects.
                    List<Channel> channels = RetrofitClient.getGson().fromJson(rawResponse, new TypeToken<List<Channel>>() {}.getType());

                    // A null or empty list leaves the screen with no stream and only logs.
                    if (channels != null && !channels.isEmpty()) {
                        channelList = channels;
                        currentChannelIndex = 0;
                        tryNextStream();
                    } else {
                        Log.e("API_ERROR", "Channel list is empty or failed to parse.");
                    }
                } catch (Exception e) {
                    // Parsing failures, and exceptions from starting playback through
                    // tryNextStream, are caught here and only logged.
                    Log.e("API_ERROR", "Error parsing response", e);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Network failures are only logged, with no retry and no redirect.
                Log.e("API_ERROR", "Request failed: " + t.getMessage());
            }
        });
    }

    // Plays the channel at currentChannelIndex; each failing source falls through to the next one
    private void tryNextStream() {
        // Once the index passes the end, every source has failed and playback stops with a log
        // entry.
        if (currentChannelIndex < channelList.size()) {
            Channel currentChannel = channelList.get(currentChannelIndex);
            playStream(currentChannel);
        } else {
            Log.e("ChannelStream", "No more streams available to try.");
        }
    }

    /**
     * Builds a new LibVLC instance and player for one source, with the account and password placed
     * as user info in the stream URL.
     */
    private void playStream(Channel channel) {
        String username = channel.getAccount();
        String passwrd = channel.getTvheadendsPassword();
        String serverIP = channel.getIp();
        String port = channel.getPort();
        String UUID = channel.getUuid();
        Integer id = channel.getChannelID();

        String streamUrl = "http://" + username + ":" + passwrd + "@" + serverIP + ":" + port + "/stream/channel/" + UUID;
        // The logged form leaves out the account and password.
        Log.d("STREAM URL", "http://" + serverIP + ":" + port + "/stream/channel/" + UUID);
        Uri uri = Uri.parse(streamUrl);

        ArrayList<String> options = new ArrayList<>();
        libVLC = new LibVLC(this, options);
        mediaPlayer = new MediaPlayer(libVLC);
        Media media = new Media(libVLC, uri);

        // Buffers 2500 ms of network and live input before playback, which evens out stalls in the
        // live stream.
        media.addOption(":network-caching=2500");
        media.addOption("file-caching=2500");
        media.addOption(":live-caching=2500");
        media.addOption(":ts-jitter=400");
        mediaPlayer.setMedia(media);
        // Renders into videoLayout with no display manager, subtitles off, and a SurfaceView
        // rather than a TextureView.
        mediaPlayer.attachViews(videoLayout, null, false, false);

        mediaPlayer.setEventListener(event -> {
            // Every Playing event creates and starts a new checker for this source's server, using
            // the same credentials and the channel ID.
            if (event.type == MediaPlayer.Event.Playing) {
                Log.d("ChannelStream", "Stream is now playing. Starting signal strength check.");
                signalStrengthChecker = new SignalStrengthChecker("http://" + serverIP + ":" + port, username, passwrd, id, new SignalStrengthChecker.SignalStrengthCallback() {
                    @Override
                    public void onSignalStrengthCalculated(int signalStrengthPercentage) {
                        Log.d("ChannelStream", "Signal Strength: " + signalStrengthPercentage + "%");
                        Log.d("Channel ID", id.toString());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e("ChannelStream", "Signal strength check error: " + errorMessage);
                    }
                });
                signalStrengthChecker.checkSignalStrength();
            } else if(event.type == MediaPlayer.Event.EncounteredError || event.type == MediaPlayer.Event.Stopped || event.type == MediaPlayer.Event.EndReached){
                Log.e("ChannelStream", "Error playing stream, trying next stream...");
                mediaPlayer.release();
                mediaPlayer = null;
                currentChannelIndex++;
                tryNextStream();
            }
        });
        // play() returns at once; success or failure arrives later through the listener above.
        mediaPlayer.play();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The remote's select key or Enter toggles the overlay and is consumed; other keys get
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            Log.d("Overlay", "Enter button pressed");
            toggleOverlay();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toggleOverlay() {
        // Showing starts fetchChannelInfo first, so the overlay appears at once with its previous
        // text and updates when the response arrives.
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
            Log.d("Overlay", "Overlay hidden");
        } else {
            fetchChannelInfo();
            overlay.setVisibility(View.VISIBLE);
            Log.d("Overlay", "Overlay shown");
        }
    }

    private void redirectToLogin() {
        Intent intent = new Intent(ChannelStreamActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK clears the back stack, so Back from the login screen cannot
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void fetchChannelInfo() {
        Log.d("ChannelStream", "Fetching channel info...");

        // The device's default time zone ID, such as America/Chicago, is appended to the query
        // without encoding.
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneId = timeZone.getID();

        Log.d("timeZoneId", "Time Zone ID: " + timeZoneId);

        // Unlike in fetchChannelData, stateID is sent as received, without the numeric conversion.
        String stateID = getIntent().getStringExtra("stateID");
        String cName = getIntent().getStringExtra("channelName");
        String cNumber = getIntent().getStringExtra("channelNumber");

        String encodedCName = Uri.encode(cName);
        String encodedCNumber = Uri.encode(cNumber);

        String baseUrl = RetrofitClient.getBaseUrl() + "getChannelInfo.php";
        String requestUrl = baseUrl + "?stateID=" + stateID +
                "&cName=" + encodedCName +
                "&cNumber=" + encodedCNumber +
                "&timezone=" + timeZoneId;

        Log.d("ChannelStream", "Request URL: " + requestUrl);

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<ChannelInfoResponse> call = apiService.getChannelInfo(requestUrl);

        call.enqueue(new Callback<ChannelInfoResponse>() {
            @Override
            public void onResponse(Call<ChannelInfoResponse> call, Response<ChannelInfoResponse> response) {
                if (response.isSuccessful()) {
                    Log.d("ChannelStream", "Response was successful. Response code: " + response.code());
                    // Only the first entry of data is shown; a null body or empty list leaves the
                    // overlay as it was.
                    if (response.body() != null && response.body().getData() != null && !response.body().getData().isEmpty()) {
                        ChannelInfoResponse.ChannelInfo channelInfo = response.body().getData().get(0);
                        updateOverlay(channelInfo);
                        Log.d("OverlayData", "Fetched data: " + channelInfo.getName() + " " + channelInfo.getTitle());
                    } else {
                        Log.d("ChannelStream", "Response body or data was null or empty.");
                    }
                } else {
                    Log.e("ChannelStream", "Response unsuccessful. Response code: " + response.code() + ", Message: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ChannelInfoResponse> call, Throwable t) {
                Log.e("ChannelInfo", "Error fetching channel info: " + t.getMessage(), t);
            }
        });
    }


    /**
     * Writes the number and name as one line, e.g. number 7 and name News give "7 News". It also
     * sets the title and short description, makes the three text views visible and loads the logo
     * URL into the image view with Glide.
     */
    private void updateOverlay(ChannelInfoResponse.ChannelInfo channelInfo) {
        Log.d("OverlayData", "Channel Info: " + channelInfo.getNumber() + " " + channelInfo.getName());
        Log.d("OverlayData", "Program Title: " + channelInfo.getTitle());
        Log.d("OverlayData", "Program Description: " + channelInfo.getShortDesc());

        channelNumberName.setText(channelInfo.getNumber() + " " + channelInfo.getName());
        Log.d("OverlayData", "Set channelNumberName: " + channelNumberName.getText());

        programTitle.setText(channelInfo.getTitle());
        Log.d("OverlayData", "Set programTitle: " + programTitle.getText());

        programDescription.setText(channelInfo.getShortDesc());
        Log.d("OverlayData", "Set programDescription: " + programDescription.getText());

        channelNumberName.setVisibility(View.VISIBLE);
        programTitle.setVisibility(View.VISIBLE);
        programDescription.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(channelInfo.getLogo())
                .into(channelLogo);

        Log.d("OverlayData", "Loaded logo from URL: " + channelInfo.getLogo());
    }


    @Override
    protected void onDestroy() {
        // The player is null after a failed source released it, or when the session check
        // redirected before one was created; stop comes before release.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // libVLC refers to the last instance created by playStream.
        if (libVLC != null) {
            libVLC.release();
        }
    }
}
