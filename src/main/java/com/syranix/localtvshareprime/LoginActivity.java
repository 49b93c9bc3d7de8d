/*
 * Sends the typed username and password to the backend's login call. When the reply carries a
 * "token", it stores the token with an isLoggedIn flag and moves on to MainActivity. Otherwise it
 * shows the backend's "error" text, or the HTTP code, in a toast. The reply comes from the success
 * body or, for a non-2xx status, from the error body parsed with the shared Gson, so both paths
 * meet the same token check. Retrofit delivers the callbacks on the main thread, which lets them
 * show toasts and start activities directly.
 */
package com.syranix.localtvshareprime;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with the backend. The backend's session cookie stays in RetrofitClient's cookie jar;
 * the session is recorded in the "UserSession" preferences that the other screens check.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText editTextUsername;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The username is trimmed but the password is sent exactly as typed, so spaces in a
        // password are kept.
        String username = editTextUsername.getText().toString().trim();
        String password = editTextPassword.getText().toString();

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.login(username, password).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // For a rejected login such as a 401 with body {"error":"Invalid username or
                // password"}, readError turns that body into a JsonObject so its message can be
                // shown below.
                JsonObject body = response.isSuccessful() ? response.body() : readError(response);
                if (body != null && body.has("token")) {
                    getSharedPreferences("UserSession", MODE_PRIVATE).edit()
                            .putBoolean("isLoggedIn", true)
                            .putString("SESSION_TOKEN", body.get("token").getAsString())
                            .apply();
                    // apply writes to disk later, but the in-memory preferences already hold both
                    // values when the next screen reads them.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing takes the login screen off the back stack, so Back from the states
                    // screen does not return here.
                    finish();
                } else {
                    // Without a readable "error" field, for example an HTML page sent with status
                    // 500, the text becomes "Login failed (500)".
                    String message = body != null && body.has("error")
                            ? body.get("error").getAsString() : "Login failed (" + response.code() + ")";
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }

            // Called when the request cannot be made or its reply cannot be converted to a
            // JsonObject; nothing is stored and the screen stays open.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("LoginActivity", "Login request failed", t);
                // getMessage can be null, in which case the toast reads "Network error: null".
                Toast.makeText(LoginActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns null instead of throwing when the error body cannot be read or is not a JSON object,
     * which sends onResponse to its "Login failed (code)" message.
     */
    private JsonObject readError(Response<JsonObject> response) {
        try {
            return RetrofitClient.getGson().fromJson(response.errorBody().charStream(), JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }
}
