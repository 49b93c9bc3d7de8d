package com.syranix.localtvshareprime;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One-shot check. It reads the input status, reduces the first entry to a 0–100 score, hands the
 * score to the callback, then stores it under channelID.
 */
public class SignalStrengthChecker {

    private final String baseUrl;
    private final String account;
    private final String password;
    private final int channelID;  // Channel whose signal strength is stored in the database
    private final SignalStrengthCallback callback;
    private static final int RELATIVE_SCALE_FULL = 65535;  // Scale 1 is relative: 65535 is 100%

    public interface SignalStrengthCallback {
        void onSignalStrengthCalculated(int signalStrength);
        void onError(String message);
    }

    public SignalStrengthChecker(String baseUrl, String account, String password, int channelID, SignalStrengthCallback callback) {
        this.baseUrl = baseUrl;
        this.account = account;
        this.password = password;
        this.channelID = channelID;
        this.callback = callback;
    }

    public void checkSignalStrength() {
        // Use Retrofit client to create an instance of ApiService for signal strength request
        ApiService apiService = RetrofitClient.getTvheadendClient(baseUrl, account, password).create(ApiService.class);

        Log.d("SignalChecker", "Attempting connection to input status URL for signal check: " + baseUrl + "/api/status/inputs");

        // Make the API call to get the signal strength data
        Call<JsonObject> call = apiService.getSignalStrengthData();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonResponse = response.body();

                    // Log the full JSON response for debugging
                    Log.d("SignalChecker", "Received JSON Response: " + jsonResponse);

                    // Call the function to calculate signal strength percentage
                    int signalStrength = calculateSignalStrengthFromJson(jsonResponse);

                    // Return the signal strength via callback
                    callback.onSignalStrengthCalculated(signalStrength);

                    // After computing signal strength, update it in the database for the correct channelID
                    updateChannelSignalStrengthInDatabase(channelID, signalStrength);
                } else {
                    Log.e("SignalChecker", "Received non-OK response: " + response.code());
                    // On failure nothing is written to the database.
                    callback.onError("Failed to retrieve signal data");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("SignalChecker", "Error checking signal strength: " + t.getMessage(), t);
                callback.onError("Failed to connect to stream for signal check: " + t.getMessage());
            }
        });
    }

    /**
     * Returns 0 when "entries" is missing or empty, or when any field fails to parse. A missing
     * signal or snr counts as 0, and a missing or zero scale counts as 1.
     */
    private int calculateSignalStrengthFromJson(JsonObject jsonResponse) {
        try {
            // Extract the "entries" array from the JSON response
            JsonArray entries = jsonResponse.getAsJsonArray("entries");

            // Ensure that the entries array is not empty
            if (entries.size() > 0) {
                // Only the first input is scored. Any further entries are ignored.
                JsonObject entry = entries.get(0).getAsJsonObject(); // Take the first entry

                // Extract signal and SNR values
                int signal = entry.has("signal") ? entry.get("signal").getAsInt() : 0;
                // A zero scale is replaced by 1 so the integer divisions below cannot throw
                // ArithmeticException.
                int signalScale = entry.has("signal_scale") && entry.get("signal_scale").getAsInt() != 0
                        ? entry.get("signal_scale").getAsInt() : 1;  // Avoid dividing by 0
                int snr = entry.has("snr") ? entry.get("snr").getAsInt() : 0;
                int snrScale = entry.has("snr_scale") && entry.get("snr_scale").getAsInt() != 0
                        ? entry.get("snr_scale").getAsInt() : 1;  // Avoid dividing by 0

                // Log raw values for debugging
                Log.d("SignalChecker", "Raw signal: " + signal + ", signal scale: " + signalScale + ", SNR: " + snr + ", SNR scale: " + snrScale);

                // Calculate signal percentage based on the signal scale
                int signalPercentage;
                // A negative value with scale 2 is read as thousandths of a dBm and mapped
                // linearly from -90..-30 dBm onto 0..100. For example, -60000 gives -60.0 dBm, so
                // (30/60)*100 = 50. A non-negative value with scale 2 takes the else branch.
                if (signalScale == 2 && signal < 0) {
                    // If signal scale is 2, treat it as in dBm
                    double signalDbm = signal / 1000.0;  // Convert to dBm
                    double minSignalDbm = -90.0;         // -90 dBm = 0%
                    double maxSignalDbm = -30.0;         // -30 dBm = 100%
                    signalPercentage = (int) ((signalDbm - minSignalDbm) / (maxSignalDbm - minSignalDbm) * 100);

                    // Clamp the signal percentage between 0 and 100
                    signalPercentage = Math.max(0, Math.min(signalPercentage, 100));
                } else {
                    // Default case: scale signal to a 0-100 percentage
                    signalPercentage = Math.min(100, Math.max(0, (signal * 100) / (signalScale == 1 ? RELATIVE_SCALE_FULL : signalScale)));
                }

                // Calculate SNR as a percentage and clamp between 0 and 100
                int snrPercentage = Math.min(100, Math.max(0, (snr * 100) / (snrScale == 1 ? RELATIVE_SCALE_FULL : snrScale)));

                // Log calculated values
                Log.d("SignalChecker", "Calculated signal %: " + signalPercentage + ", SNR %: " + snrPercentage);

                // Combine signal strength and SNR with weights (70% signal strength, 30% SNR)
                int finalSignalStrength = (int) ((signalPercentage * 0.7) + (snrPercentage * 0.3));

                // Log the final signal strength
                Log.d("SignalChecker", "Final signal strength %: " + finalSignalStrength);

                return finalSignalStrength;
            }
        } catch (Exception e) {
            Log.e("SignalChecker", "Error parsing JSON: " + e.getMessage(), e);
        }

        // Return 0 if there was an error or no valid data
        return 0;
    }

    /**
     * The outcome is only logged. Neither callback is told whether the write succeeded.
     */
    private void updateChannelSignalStrengthInDatabase(int channelID, int signalStrength) {
        // Use Retrofit to create an instance of the ApiService
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);

        // Make the API call to update signal strength
        Call<Void> updateCall = apiService.updateChannelSignalStrength(channelID, signalStrength);

        updateCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d("SignalChecker", "Signal strength updated successfully in database.");
                } else {
                    Log.e("SignalChecker", "Failed to update signal strength in database. Response code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("SignalChecker", "Error updating signal strength in database: " + t.getMessage(), t);
            }
        });
    }
}
