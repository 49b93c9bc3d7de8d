/*
 * Builds and caches the backend Retrofit, whose OkHttp client keeps cookies in a java.net
 * CookieManager. That way the session cookie set by login goes out on every later backend call. It
 * also makes a fresh Retrofit for each Tvheadend server, and that client adds basic authentication
 * to every request. All instances share one Gson and deliver callbacks through an executor that
 * posts to the main looper. The backend address is read from a system property on every getClient
 * call.
 */
package com.syranix.localtvshareprime.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.net.CookieManager;
import java.util.concurrent.Executor;

import okhttp3.Credentials;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's Retrofit, whose cookie jar carries the session that login starts to every later
 * call, and Retrofits on Tvheadend servers. Callbacks come on the main thread.
 */
public class RetrofitClient {
    /** System property that points the app at its backend. */
    public static final String BACKEND_URL_PROPERTY = "localtvshare.backend.url";
    private static final String DEFAULT_BACKEND_URL = "https://www.streamhub.example/api/";

    private static final Gson gson = new Gson();
    /**
     * Posting to the main looper's Handler runs Retrofit callbacks on the UI thread, so they may
     * touch views but must not block.
     */
    private static final Executor mainThread = new Handler(Looper.getMainLooper())::post;
    private static Retrofit retrofit;

    public static String getBaseUrl() {
        return System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
    }

    /**
     * synchronized so that concurrent first calls get one shared instance and therefore one cookie
     * jar.
     */
    public static synchronized Retrofit getClient() {
        // Rebuilding also replaces the cookie jar, so changing the backend property drops the
        // cookies and with them the session login created.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(getBaseUrl())) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(new CookieManager()))
                    .build();
            retrofit = build(getBaseUrl(), client);
        }
        return retrofit;
    }

    public static Gson getGson() {
        return gson;
    }

    /** baseUrl is "http://ip:port"; every request sends the account with HTTP basic auth. */
    public static Retrofit getTvheadendClient(String baseUrl, String account, String password) {
        // Computed once per client, so a changed account or password needs a new client.
        String authorization = Credentials.basic(account, password);
        // No cookie jar is set here, so nothing is shared with the backend client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build()))
                .build();
        return build(baseUrl + "/", client);
    }

    private static Retrofit build(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(mainThread)
                .build();
    }
}
