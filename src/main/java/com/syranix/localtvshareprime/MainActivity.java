/*
 * Shows the states in a grid when the stored isLoggedIn flag is true, and otherwise opens the
 * login screen. States are loaded asynchronously into a StateAdapter. Selection moves by touch or
 * D-pad through selectedPosition, and a click or the select key opens StateDetailActivity with
 * that state's ID and name. A server health check runs alongside and only logs each server's
 * status.
 */
package com.syranix.localtvshareprime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.syranix.localtvshareprime.adapter.StateAdapter;
import com.syranix.localtvshareprime.model.Server;
import com.syranix.localtvshareprime.model.State;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    private GridView gridViewStates;
    private StateAdapter stateAdapter;
    /**
     * Adapter position of the highlighted state, shared by click handling, the D-pad handler and
     * openStateDetailActivity.
     */
    private int selectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("UserSession", MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);

        // Returning right after the redirect keeps the layout and requests from starting without a
        // login.
        if (!isLoggedIn) {
            redirectToLogin();
            return;
        }
        setContentView(R.layout.activity_main);

        gridViewStates = findViewById(R.id.gridViewStates);
        fetchStates();

        gridViewStates.setOnItemClickListener((parent, view, position, id) -> {
            selectedPosition = position;
            // Redraws the grid items before the detail screen opens.
            stateAdapter.notifyDataSetChanged();
            openStateDetailActivity(position);
        });

        // Runs independently of the state list, and its results are only logged.
        ServerHealthChecker checker = new ServerHealthChecker();
        checker.checkServersHealth(new ServerHealthChecker.ServerHealthCallback() {
            @Override
            public void onHealthCheckComplete(Server server, boolean isOnline) {
                Log.d("TAG", "Server ID: " + server.getTvid() + " is " + (isOnline ? "online" : "offline"));
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("TAG", "Error: " + errorMessage);
            }
        });
    }

    private void fetchStates() {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        Call<Object> call = apiService.getStates();

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                try {
                    // On a failed status the error body is read as text; only a "Login is
                    // required" message redirects, and any other failure just returns.
                    if (!response.isSuccessful()) {
                        String errorBody = response.errorBody().string();
                        Log.e("API_ERROR", "Raw response: " + errorBody);
                        if (errorBody.contains("Login is required")) {
                            redirectToLogin();
                        }
                        return;
                    }
                    // Turning the body back into text lets it be searched and then parsed as a
                    // typed list.
                    String rawResponse = RetrofitClient.getGson().toJson(response.body());
                    Log.d("API_RESPONSE", "Raw response: " + rawResponse);

                    // Any occurrence of the word error in the text, not only as a key, sends the
                    // user to login.
                    if(rawResponse.contains("error")){
                        redirectToLogin();
                        return;
                    }

                    List<State> stateList = RetrofitClient.getGson().fromJson(
                            rawResponse, new TypeToken<List<State>>() {}.getType());

                    // Gson gives null for a JSON null body, so this check guards creating the
                    // adapter.
                    if (stateList != null) {
                        stateAdapter = new StateAdapter(MainActivity.this, stateList);
                        gridViewStates.setAdapter(stateAdapter);
                        highlightSelectedItem();
                    } else {
                        Log.e("API_ERROR", "Failed to parse state list.");
                    }
                } catch (Exception e) {
                    Log.e("API_ERROR", "Error parsing response", e);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e("API_ERROR", "Request failed: " + t.getMessage());
            }
        });
    }

    /**
     * No intent flags are set, so login starts on top of the existing task and this screen
     * finishes.
     */
    private void redirectToLogin() {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        Log.d("REDIRECT", "Moving to the Login Activity");
        finish();
    }

    private void highlightSelectedItem() {
        gridViewStates.setSelection(selectedPosition);
        // getChildAt takes an index among the children now laid out, not an adapter position, and
        // gives null when no such child exists, in which case nothing is colored.
        View selectedView = gridViewStates.getChildAt(selectedPosition);
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.YELLOW);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // States not loaded yet, or none
        if (stateAdapter == null || gridViewStates.getAdapter() == null || stateAdapter.getCount() == 0) {
            return super.onKeyDown(keyCode, event);
        }
        int itemCount = gridViewStates.getAdapter().getCount();

        // D-pad navigation over a two-column grid
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Each row holds two items, so with 5 items, DOWN from 3 would reach 5, which is
                // out of range, and the position stays.
                if (selectedPosition - 2 >= 0) {
                    selectedPosition -= 2;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedPosition + 2 < itemCount) {
                    selectedPosition += 2;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right step one item and cross row boundaries, so LEFT from 2 lands on 1
                // at the end of the row above.
                if (selectedPosition > 0) {
                    selectedPosition--;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (selectedPosition < itemCount - 1) {
                    selectedPosition++;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Select or Enter opens the highlighted state and consumes the key without moving.
            case KeyEvent.KEYCODE_ENTER:
                openStateDetailActivity(selectedPosition);
                return true;
        }

        // After a move, the grid selection follows selectedPosition and the items are redrawn; the
        // key still goes on to default handling.
        gridViewStates.setSelection(selectedPosition);
        stateAdapter.notifyDataSetChanged();

        return super.onKeyDown(keyCode, event);
    }

    private void openStateDetailActivity(int position) {
        // getItem returns Object, so the cast relies on the adapter holding State entries, and
        // position must be within its list.
        State selectedState = (State) stateAdapter.getItem(position);
        Intent intent = new Intent(MainActivity.this, StateDetailActivity.class);
        intent.putExtra("stateID", selectedState.getStateID());
        intent.putExtra("stateName", selectedState.getStateName());
        startActivity(intent);
    }
}
