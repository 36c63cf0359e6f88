/*
 * Retrofit interface for the server's REST endpoints. The two POST init calls send and receive an
 * InitMessage through the Gson converter. The GET lookups take path parameters. Each path starts
 * with "/", so Retrofit resolves it from the host root of the base URL.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.data.InitMessage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RestService {
    @POST("/rest/init")
    Call<InitMessage> init(@Body InitMessage message);

    @POST("/caster/init")
    Call<InitMessage> initCaster(@Body InitMessage message);

    /**
     * The GET calls return raw bodies that the caller parses by hand as JSON arrays.
     */
    @GET("/rest/room/{serviceId}")
    Call<ResponseBody> getRooms(@Path("serviceId") String serviceId);

    @GET("/rest/call/{serviceId}")
    Call<ResponseBody> getCalls(@Path("serviceId") String serviceId);

    /**
     * Both placeholders are filled from the annotated arguments, service id first, then room id.
     */
    @GET("/rest/channel/{serviceId}/{roomId}")
    Call<ResponseBody> getChannelListInRoom(@Path("serviceId") String serviceId, @Path("roomId") String roomId);

}
