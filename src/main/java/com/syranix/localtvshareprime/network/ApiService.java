/*
 * Declares the Retrofit calls. Fixed paths resolve against the client's base URL, while the @Url
 * calls take an address chosen by the caller. Form-encoded POSTs send their @Field values as a
 * URL-encoded body, and the Call<Void> calls discard the reply body.
 */
package com.syranix.localtvshareprime.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syranix.localtvshareprime.model.ChannelInfoResponse;
import com.syranix.localtvshareprime.model.Server;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The app's backend calls, and the Tvheadend input status (on a getTvheadendClient). */
public interface ApiService {
    @FormUrlEncoded
    @POST("login.php")
    Call<JsonObject> login(@Field("username") String username, @Field("password") String password);

    /**
     * The result type is Object, so Gson returns its generic maps and lists, and JSON numbers
     * inside arrive as Double values.
     */
    @GET("getStates.php")
    Call<Object> getStates();

    @GET("getServers.php")
    Call<List<Server>> getServers();

    @FormUrlEncoded
    @POST("updateServerStatus.php")
    Call<Void> updateServerStatus(@Field("tvid") int tvid, @Field("status") String status);

    @GET("api/status/inputs")
    Call<JsonObject> getSignalStrengthData();

    @FormUrlEncoded
    @POST("updateChannelSignalStrength.php")
    Call<Void> updateChannelSignalStrength(@Field("channelID") int channelID, @Field("signalStrength") int signalStrength);

    @GET
    Call<JsonElement> getChannels(@Url String url);

    @GET
    Call<JsonElement> getSpecificChannel(@Url String url);

    @GET
    Call<ChannelInfoResponse> getChannelInfo(@Url String url);
}
