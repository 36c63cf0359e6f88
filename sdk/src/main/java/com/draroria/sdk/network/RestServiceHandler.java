/*
 * Handles the REST side of a session for one RemonContext. init posts an InitMessage and, on a
 * token, stores room and media URLs, ICE servers and the token in the context's config. It then
 * opens the websocket and reports INIT to the observer. A bad answer or a failed request sets FAIL
 * and reports onError. The room, call and channel lookups parse JSON arrays into Room lists.
 * sendLog posts log payloads to a separate log host. All requests are enqueued and share one
 * static OkHttpClient. The log Retrofit instance is also static and built once.
 */
package com.draroria.sdk.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.draroria.sdk.RemonClientData;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.data.InitMessage;
import com.draroria.sdk.data.LogMessage;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceHandler {
    private static final String TAG = "RestServiceHandler";
    /**
     * Null after the no-argument constructor. provideRetrofit is the only method that checks for
     * that case.
     */
    private RemonContext mRemonContext;
    /**
     * Set in init's success callback and read by the reconnect lambda handed to the same client.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Static, so the log base URL is fixed by the first instance that builds it. Later handlers
     * reuse it even when their config names another log URL.
     */
    private static Retrofit sRetrofitForLog = null;
    /**
     * Static and built lazily, so every handler shares one client, including its cache directory
     * taken from the first caller's context.
     */
    private static OkHttpClient sOkHttpClient = null;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of disk cache.
     */
    private static final int DISK_CACHE_SIZE = 5 * 1024 * 1024;    // 5MB

    public RestServiceHandler(RemonContext recon) {
        mRemonContext = recon;
    }

    public RestServiceHandler() {

    }

    public void getRooms() {
        // Host, service id and observer are read from the context's config on each call.
        getRooms(mRemonContext.getConfig().restHost, mRemonContext.getConfig().serviceId, mRemonContext.getObserver());
    }

    public void getCalls() {
        getCalls(mRemonContext.getConfig().restHost, mRemonContext.getConfig().serviceId, mRemonContext.getObserver());
    }

    private void getRooms(String restApi, String serviceID, RemonObserver observer) {
        // A new Retrofit is built per request but uses the shared client. Retrofit rejects a base
        // URL that is not a valid HTTP URL.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(restApi).client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create()).build();
        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getRooms(serviceID);
        Logger.i("RestServiceHandler", "RestServiceHandler.getRooms is called");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Only status 200 is parsed. Any other code falls through to the log line, and the
                // observer is not notified.
                if(response.code() == 200) {
                    try {
                        String jsonString = response.body().string();
                        JSONArray roomJArr = new JSONArray(jsonString);
                        ArrayList<Room> roomArrayList = new ArrayList<>();
                        for(int i = 0; i < roomJArr.length(); i++) {
                            // Each element must be a JSON object holding id, name, serviceId and
                            // status. One bad element aborts the whole list. For example, with
                            // [{"id":"a","name":"n","serviceId":"s","status":"x"}, {"id":"b"}],
                            // the second getString("name") throws JSONException, which is printed,
                            // and onSearchRooms is never called.
                            JSONObject roomItem = (JSONObject)roomJArr.get(i);
                            roomArrayList.add(new Room(roomItem.getString("id"),roomItem.getString("name"),roomItem.getString("serviceId"),roomItem.getString("status")));
                        }
                        observer.onSearchRooms(roomArrayList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.i("RestServiceHandler", "getRooms=" + response.body());
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures are logged only, and the observer is not told.
                Logger.e("RestServiceHandler", t.getMessage());
            }
        });
    }

    private void getCalls(String restApi, String serviceID, RemonObserver observer) {
        // A null or empty host makes this call a silent no-op, a guard that getRooms lacks.
        if(restApi == null || restApi.length() == 0) {
            return;
        }
        Retrofit retrofit = new Retrofit.Builder().baseUrl(restApi).client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create()).build();
        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getCalls(serviceID);
        Logger.i("RestServiceHandler", "RestServiceHandler.getRooms is called");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String jsonString = response.body().string();
                        JSONArray roomJArr = new JSONArray(jsonString);
                        ArrayList<Room> roomArrayList = new ArrayList<>();
                        for (int i = 0; i < roomJArr.length(); i++) {
                            JSONObject roomItem = (JSONObject) roomJArr.get(i);
                            roomArrayList.add(new Room(roomItem.getString("id"), roomItem.getString("name"), roomItem.getString("serviceId"), roomItem.getString("status")));
                        }
                        // Call entries are parsed into Room objects with the same four fields and
                        // delivered through onSearchRooms, like rooms.
                        observer.onSearchRooms(roomArrayList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.i("RestServiceHandler", "getRooms=" + response.body());
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e("RestServiceHandler", t.getMessage());
            }
        });
    }

    /**
     * The channels of the members of conference room roomId, as the same Room list. A non-200
     * answer, a bad item or a failed request reaches failedCallback instead, with a reason.
     */
    public void getChannelListInRoom(String roomId, RemonClientData.OnFetchCallback callback, RemonClientData.OnFetchFailedCallback failedCallback) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(mRemonContext.getConfig().restHost).client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create()).build();
        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getChannelListInRoom(mRemonContext.getConfig().serviceId, roomId);
        Logger.i("RestServiceHandler", "RestServiceHandler.getChannelListInRoom is called");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Any non-200 code stops here with the code in the reason, for example
                // "getChannelListInRoom failed: 404". onFetch is not called.
                if (response.code() != 200) {
                    failedCallback.onFetchFailed("getChannelListInRoom failed: " + response.code());
                    return;
                }
                try {
                    String jsonString = response.body().string();
                    JSONArray roomJArr = new JSONArray(jsonString);
                    ArrayList<Room> roomArrayList = new ArrayList<>();
                    for (int i = 0; i < roomJArr.length(); i++) {
                        JSONObject roomItem = (JSONObject) roomJArr.get(i);
                        roomArrayList.add(new Room(roomItem.getString("id"), roomItem.getString("name"), roomItem.getString("serviceId"), roomItem.getString("status")));
                    }
                    callback.onFetch(roomArrayList);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // A read or parse error reaches failedCallback with the exception's message,
                    // and onFetch is skipped.
                    failedCallback.onFetchFailed(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e("RestServiceHandler", t.getMessage());
                failedCallback.onFetchFailed(t.getMessage());
            }
        });
    }

    public void init() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(mRemonContext.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create()).build();
        RestService service = retrofit.create(RestService.class);
        Call<InitMessage> call = null;
        // The token is cleared before the message is built and restored only on a successful
        // answer, so a failed init leaves it null.
        mRemonContext.getConfig().setToken(null);
        InitMessage msg = new InitMessage(mRemonContext);
        call = service.init(msg);

        call.enqueue(new Callback<InitMessage>() {
            @Override
            public void onResponse(Call<InitMessage> call, retrofit2.Response<InitMessage> response) {
                // A missing body or token counts as failure. The context state is set to FAIL
                // before the observer gets onStateChange and then onError with initError.
                if(response.body() == null || response.body().getToken() == null) {
                    Logger.d("RestServiceHandler", "" + response.raw().toString());
                    mRemonContext.setState(RemonState.FAIL);
                    mRemonContext.getObserver().onStateChange(RemonState.FAIL);
                    RemonException ex = new RemonException(RemonErrorCode.initError, "Remon server may be dead");
                    mRemonContext.getObserver().onError(ex);
                    return;
                }
                String token = response.body().getToken();
                // Room id, media URL and room URL are copied only when the answer carries them.
                // Absent ones keep whatever the context already held.
                if(response.body().getRoomid() != null) {
                    mRemonContext.setRoomid(response.body().getRoomid());
                }
                if(response.body().getMsurl() != null) {
                    mRemonContext.setMsurl(response.body().getMsurl());
                }
                if(response.body().getRoomurl() != null) {
                    mRemonContext.setRoomurl(response.body().getRoomurl());
                }
                Logger.i("RestServiceHandler", "Token is created : " + token);

                // When the config has meta, it is attached to the Kafka log and a log entry is
                // sent before the session setup continues.
                if (mRemonContext.getConfig().getMeta() != null) {
                    mRemonContext.getKafkaLog().setMeta(mRemonContext.getConfig().getMeta());
                    sendLog("log", mRemonContext.getKafkaLog().getJsonKafkaLog());
                }

                //make iceservers
                List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                if(response.body().getIceServers() != null) {
                    for (IceServer is : response.body().getIceServers()) {
                        // A missing username or credential becomes an empty string for the WebRTC
                        // builder.
                        PeerConnection.IceServer ice = PeerConnection.IceServer.builder(is.getUrls())
                                .setUsername(is.getUsername() == null ? "" : is.getUsername())
                                .setPassword(is.getCredential() == null ? "" : is.getCredential())
                                .createIceServer();
                        iceServers.add(ice);
                    }
                }
                // The public Google STUN server is appended after the servers from the answer, so
                // the list has at least one entry. For example, two servers in the answer give
                // three entries.
                PeerConnection.IceServer iceGoogle =  PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").setUsername("").setPassword("").createIceServer();
                iceServers.add(iceGoogle);
                mRemonContext.getConfig().setIceServers(iceServers);

                // The token is stored only after the ICE servers, and before the websocket client
                // is created.
                mRemonContext.getConfig().setToken(token);

                Logger.i("RestServiceHandler","create objserver");
                // When WebSocketClient runs this callback, a "RECONNECT" connect is sent only if
                // the context state is COMPLETE. In any other state it does nothing.
                mWebSocketClient = new WebSocketClient(mRemonContext, "FIRST", () -> {
                    if (mRemonContext.getState() == RemonState.COMPLETE) {
                        Log.i(TAG, "send Reconnect msg");
                        mWebSocketClient.doConnect("RECONNECT");
                    }
                });
                // If the first connect fails, init stops here. The token and ICE servers stay in
                // the config, but no websocket is stored, the state is not changed and the
                // observer hears nothing.
                if(mWebSocketClient.doConnect("FIRST") == false) {
                    Log.i(TAG, "doConnect false");
                    return;
                }
                mRemonContext.setWebSocketClient(mWebSocketClient);
                if(mWebSocketClient == null) {
                    mRemonContext.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is not instance"));
                }
                Logger.i("RestServiceHandler", "after setWebSocketClient");

                // The state is set to INIT and the observer is notified, first through
                // onStateChange and then onInit with the token. Both happen only after the
                // websocket client is stored in the context.
                mRemonContext.setState(RemonState.INIT);
                mRemonContext.getObserver().onStateChange(RemonState.INIT);
                mRemonContext.getObserver().onInit(token);

                // The Kafka log record is filled with the token as peer id and the INIT status,
                // then sent below.
                mRemonContext.getKafkaLog().setpId(token);
                mRemonContext.getKafkaLog().setStatus(RemonState.INIT.getState());
                mRemonContext.getKafkaLog().setLog("Peer Id is created : " + token);
                mRemonContext.getKafkaLog().setLogLevel("info");

                sendLog("log", mRemonContext.getKafkaLog().getJsonKafkaLog());
            }

            // A transport failure sets FAIL, notifies onStateChange, and passes onError a
            // RemonException that wraps the cause.
            public void onFailure(Call<InitMessage> call, Throwable t) {
                Logger.e("MainActivity", "Remon init process is failed, Remon WebServer is dead ");
                t.printStackTrace();
                mRemonContext.setState(RemonState.FAIL);
                mRemonContext.getObserver().onStateChange(RemonState.FAIL);
                RemonException ex = new RemonException(t, RemonErrorCode.initError, "Remon WebServer may be dead");
                mRemonContext.getObserver().onError(ex);
            }
        });
    }

    public void sendLog(String topic, JsonObject messages) {
        // This is null when the handler has no context and no earlier handler built the log
        // Retrofit. In that case nothing is sent.
        Retrofit retrofit = provideRetrofit();
        if(retrofit!= null) {
            RestLogger restLogger = retrofit.create(RestLogger.class);
            Call<LogMessage> call = null;

            LogMessage msg = new LogMessage(topic, messages);
            call = restLogger.sendLog(msg);

            Log.d(TAG, msg.toString());
            // Fire-and-forget: both callbacks are empty, so log delivery results are ignored.
            call.enqueue(new Callback<LogMessage>() {
                @Override
                public void onResponse(Call<LogMessage> call, retrofit2.Response<LogMessage> response) {
                }

                @Override
                public void onFailure(Call<LogMessage> call, Throwable t) {
                }
            });
        }
    }

    private Cache getCache() {
        // The cache directory sits in the app cache dir of this handler's context, under the name
        // "okHttpClient_cache".
        File cacheDir = new File(mRemonContext.getContext().getCacheDir(), "okHttpClient_cache");
        return new Cache(cacheDir, DISK_CACHE_SIZE);
    }

    private OkHttpClient provideOkHttpClient() {
        // Built on first use by whichever handler asks first, then reused by all handlers.
        if(sOkHttpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(s -> Logger.d(TAG, s));
            logging.level(HttpLoggingInterceptor.Level.BODY);
            // Connect, read and write timeouts are 5 s each. The pool keeps up to 10 idle
            // connections for 1000 s. The interceptor sends full request and response bodies to
            // Logger.d.
            sOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(10, 1000, TimeUnit.SECONDS))
                    .cache(getCache())
                    .addInterceptor(logging)
                    .build();
        }
        return sOkHttpClient;
    }

    private Retrofit provideRetrofit() {
        // Built once, from the log URL of this handler's config and the shared client.
        if(sRetrofitForLog == null && mRemonContext != null) {
            sRetrofitForLog = new Retrofit.Builder().baseUrl(mRemonContext.getConfig().getLogUrl())
                    .client(provideOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return sRetrofitForLog;
    }
}
