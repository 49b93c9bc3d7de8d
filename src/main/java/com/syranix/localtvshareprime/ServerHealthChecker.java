/*
 * Fetches the server list from the backend, then checks each server by opening a TCP connection to
 * its IP and port, reports the result back as "online" or "offline", and tells the caller. Each
 * server is checked on its own new thread, so results reach the callback one per server, from
 * worker threads and in no fixed order. onError is called once, and no per-server results follow,
 * when the list request fails or returns no body. The outcome of each status update is only
 * printed and never reaches the callback.
 */
package com.syranix.localtvshareprime;

import com.syranix.localtvshareprime.model.Server;
import com.syranix.localtvshareprime.network.ApiService;
import com.syranix.localtvshareprime.network.RetrofitClient;

import java.net.Socket;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerHealthChecker {
    /**
     * Built once in the constructor and shared by the list request and every status update.
     */
    private final ApiService apiService;

    /**
     * Callers get onHealthCheckComplete once per fetched server, possibly from several threads at
     * once, so implementations must switch threads themselves before touching UI.
     */
    public interface ServerHealthCallback {
        void onHealthCheckComplete(Server server, boolean isOnline);
        void onError(String message);
    }

    public ServerHealthChecker() {
        // Initialize the API service using RetrofitClient
        apiService = RetrofitClient.getClient().create(ApiService.class);
    }

    public void checkServersHealth(ServerHealthCallback callback) {
        Call<List<Server>> call = apiService.getServers();

        // Asynchronous: checkServersHealth returns at once and all results arrive later.
        call.enqueue(new Callback<List<Server>>() {
            @Override
            public void onResponse(Call<List<Server>> call, Response<List<Server>> response) {
                // A successful status with a null body counts as an error. An empty list calls
                // neither callback method.
                if (response.isSuccessful() && response.body() != null) {
                    List<Server> servers = response.body();

                    // For each server, check health
                    for (Server server : servers) {
                        // The socket connect blocks, so each server gets its own thread; N servers
                        // start N threads at once.
                        new Thread(() -> {
                            boolean isOnline = checkServerHealth(server.getIp(), server.getPort());

                            // Update server status based on health check
                            String status = isOnline ? "online" : "offline";
                            // Not awaited: the callback below fires whether or not this update
                            // succeeds.
                            updateServerStatus(server.getTvid(), status); // Send status update to backend

                            // Notify callback from the worker thread
                            callback.onHealthCheckComplete(server, isOnline);
                        }).start();
                    }
                } else {
                    callback.onError("Failed to fetch servers: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<Server>> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Returns true only if a TCP connect succeeds. Any exception, such as an unknown host or a
     * refused connection, counts as offline.
     */
    private boolean checkServerHealth(String ip, int port) {
        try {
            // Attempt to establish a connection to the server
            Socket socket = new Socket(ip, port);
            socket.close();
            return true;  // Server is online
        } catch (Exception e) {
            return false; // Server is offline
        }
    }

    // Method to update the status of the server on the backend using Retrofit
    private void updateServerStatus(int tvid, String status) {
        Call<Void> updateCall = apiService.updateServerStatus(tvid, status);
        updateCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    System.out.println("Successfully updated server status for TVID: " + tvid + " to " + status);
                } else {
                    System.err.println("Failed to update server status for TVID: " + tvid + ". Error: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                System.err.println("Error updating server status for TVID: " + tvid + ". " + t.getMessage());
            }
        });
    }
}
