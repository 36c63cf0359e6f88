/*
 * Sends this SDK's REST calls to the Remon web server and to a log server, acting for one
 * RemonContext. init clears the token and posts an InitMessage. On a reply with a token, it stores
 * the room data, ICE servers and token in the context, opens a WebSocketClient and reports INIT. A
 * missing token or a transport error sets FAIL and reports an error instead. Every request is
 * enqueued asynchronously, so results reach callers only through the context's observer. The
 * static OkHttpClient and the log-server Retrofit are built on first use and shared by every
 * instance of this class.
 */
package com.draroria.sdk.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceHandler {

    private static String TAG = "RestServiceHandler";
    /**
     * Retrofit for the log server only, built once by provideRetrofit and shared across instances.
     */
    private static Retrofit retrofit = null;
    /**
     * Shared by every Retrofit built here, so they all reuse one connection pool and one disk
     * cache.
     */
    private static OkHttpClient okHttpClient = null;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the size limit handed to the OkHttp disk cache.
     */
    private static final int DISK_CACHE_SIZE = 5 * 1024 * 1024; //5MB
    /**
     * Source of config, observer, state and Android context, so methods that read it need the
     * one-argument constructor.
     */
    RemonContext recon;
    /**
     * Assigned only on a successful init, and read again by the disconnect listener when it
     * reconnects.
     */
    private WebSocketClient wsClient;

    public RestServiceHandler(RemonContext recon) {
        this.recon = recon;
    }

    public RestServiceHandler() {

    }

    /***
     * Room list 검색
     */
    public void getRooms() {

        //retrofit 생성
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // A fresh Retrofit is built on each call from the configured REST host, but it takes the
        // shared OkHttpClient, so connections and cache are still reused.
        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getRooms(recon.getConfig().getServiceId());

        Logger.i(TAG, "RestServiceHandler.getRooms is called");
        // enqueue returns at once, and on Android Retrofit runs these callbacks on the main
        // thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an exact 200 is parsed, and any other status reaches the observer as
                // nothing at all, only the log line below.
                if (response.code() == 200) {
                    try {
                        // string() reads and consumes the whole body, so the log line at the end
                        // prints the ResponseBody object rather than its text.
                        String jsonString = response.body().string();
                        JSONArray roomJArr = new JSONArray(jsonString);
                        ArrayList<Room> roomArrayList = new ArrayList<Room>();
                        for (int i = 0; i < roomJArr.length(); i++) {
                            // Each element must be a JSON object holding all four keys, or a
                            // JSONException drops the whole list, not just that item.
                            JSONObject roomItem = (JSONObject) roomJArr.get(i);
                            roomArrayList.add(new Room(
                                    roomItem.getString("id"),
                                    roomItem.getString("name"),
                                    roomItem.getString("serviceId"),
                                    roomItem.getString("status")));
                        }
                        // An empty array still reaches the observer, as an empty list.
                        recon.getObserver().onSearchRooms(roomArrayList);
                    } catch (IOException e) {
                        // Read and parse errors are only printed, and the observer is not told.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(TAG, "getRooms=" + response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Covers transport failures such as the 5-second timeouts set in
                // provideOkHttpClient, and is only logged.
                Logger.e(TAG, t.getMessage());
            }
        });
    }

    /**
     * Same flow as getRooms but against the getCalls endpoint, with each entry parsed into a Room
     * and delivered through onSearchRooms.
     */
    public void getCalls() {

        //retrofit 생성
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getCalls(recon.getConfig().getServiceId());

        Logger.i(TAG, "RestServiceHandler.getRooms is called");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String jsonString = response.body().string();
                        JSONArray roomJArr = new JSONArray(jsonString);
                        ArrayList<Room> roomArrayList = new ArrayList<Room>();
                        for (int i = 0; i < roomJArr.length(); i++) {
                            JSONObject roomItem = (JSONObject) roomJArr.get(i);
                            roomArrayList.add(new Room(
                                    roomItem.getString("id"),
                                    roomItem.getString("name"),
                                    roomItem.getString("serviceId"),
                                    roomItem.getString("status")));
                        }
                        recon.getObserver().onSearchRooms(roomArrayList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(TAG, "getRooms=" + response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e(TAG, t.getMessage());
            }
        });
    }

    /***
     * init 호출
     */
    public void init() {
        /*
         * Build the retrofit client
         */

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        /*
         * Create the Rest Service
         */
        RestService service = retrofit.create(RestService.class);
        // Cleared before the request, so the config holds no token unless this init succeeds.
        recon.getConfig().setToken(null);
        InitMessage msg = new InitMessage(recon);
        Call<InitMessage> call;

        call = service.init(msg);
        call.enqueue(new Callback<InitMessage>() {
            @Override
            public void onResponse(Call<InitMessage> call, Response<InitMessage> response) {
                //응답 body 또는 token이 없으면 init 실패
                if (response.body() == null || response.body().getToken() == null) {
                    // The raw response carries the status line and URL, which helps tell a dead
                    // server from an empty reply.
                    Logger.d(TAG, response.raw().toString());
                    // State is set before the observer is told, so onStateChange listeners already
                    // read FAIL.
                    recon.setState(RemonState.FAIL);
                    recon.getObserver().onStateChange(RemonState.FAIL);
                    RemonException ex = new RemonException(RemonErrorCode.initError, "Remon server may be dead");
                    recon.getObserver().onError(ex);
                } else {
                    // Room id, media URL and room URL are copied only when present, so values from
                    // an earlier init survive if the server leaves them out.
                    String token = response.body().getToken();
                    if(response.body().getRoomid() != null) recon.setRoomid(response.body().getRoomid());
                    if(response.body().getMsurl() != null) recon.setMsurl(response.body().getMsurl());
                    if(response.body().getRoomurl() != null) recon.setRoomurl(response.body().getRoomurl());
                    Logger.i("MainActivity", "Token is created : " + token);

                    // Metadata is logged before ICE setup, so it is sent even if the socket
                    // connect below fails.
                    if(recon.getConfig().getMeta() != null) {
                        //send meta message to kafkaserver
                        recon.getKafkaLog().setMeta(recon.getConfig().getMeta());
                        sendLog("log", recon.getKafkaLog().getJsonKafkaLog());
                    }

                    //Remon WebServer가 제공하는 ICE server 목록에 google stun server를 항상 추가
                    List<PeerConnection.IceServer> configIceServers = new ArrayList<>();

                    if (response.body().getIceServers() != null) {
                        for (IceServer iceServer : response.body().getIceServers()) {
                            // A null username or credential becomes an empty string.
                            PeerConnection.IceServer ice = new PeerConnection.IceServer(
                                    iceServer.getUrls(),
                                    iceServer.getUsername() == null ? "" : iceServer.getUsername(),
                                    iceServer.getCredential() == null ? "" : iceServer.getCredential());
                            configIceServers.add(ice);
                        }
                    }

                    // The fixed public STUN server goes last, so server-given entries keep
                    // priority, and the list is never empty; two server entries give three in all.
                    PeerConnection.IceServer iceGoogle = new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", "");
                    configIceServers.add(iceGoogle);
                    recon.getConfig().setIceServers(configIceServers);
                    // The token is stored only after the ICE servers, once the connection data is
                    // complete.
                    recon.getConfig().setToken(token);

                    Logger.i("RestServiceHandler", "create objserver");
                    // The listener reconnects only while the state is COMPLETE, and a drop in any
                    // other state is ignored.
                    wsClient = new WebSocketClient(recon, "FIRST", new WebSocketClient.disconnectChannelListener() {
                        @Override
                        public void onDisconnectChannel() {
                            if (recon.getState() == RemonState.COMPLETE) {
                                Log.i("reconnect Test", "send Reconnect msg");
                                wsClient.doConnect("RECONNECT");
                            }
                        }
                    });
                    // A false result is only logged, so the state stays unchanged, the observer
                    // hears nothing, and the context never gets the client.
                    boolean doConnect = wsClient.doConnect("FIRST");
                    if (doConnect == false) {
                                Log.i(getClass().getSimpleName(), "doConnect false");
                    } else {
                        recon.setWebSocketClient(wsClient);
                        if (wsClient == null)
                            recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is not instance"));

                        Logger.i("RestServiceHandler", "after setWebSocketClient");
                        // onInit runs before the state becomes INIT, so code inside onInit still
                        // sees the earlier state.
                        recon.getObserver().onInit(token);
                        recon.setState(RemonState.INIT);
                        recon.getObserver().onStateChange(RemonState.INIT);

                        // The token doubles as the peer id in the log record sent just below.
                        recon.getKafkaLog().setpId(token);
                        recon.getKafkaLog().setStatus(RemonState.INIT.getState());
                        recon.getKafkaLog().setLog("Peer Id is created : " + token);
                        recon.getKafkaLog().setLogLevel("info");
                        sendLog("log", recon.getKafkaLog().getJsonKafkaLog());
                    }
                }
            }

            @Override
            public void onFailure(Call<InitMessage> call, Throwable t) {
                // Reached on transport errors such as timeouts or refused connections, not on HTTP
                // error codes, which arrive in onResponse.
                Logger.e("MainActivity", "Remon init process is failed, Remon WebServer is dead ");
                t.printStackTrace();
                recon.setState(RemonState.FAIL);
                recon.getObserver().onStateChange(RemonState.FAIL);
                // Unlike the no-token case, the cause is wrapped into the exception so the
                // observer can inspect it.
                RemonException ex = new RemonException(t, RemonErrorCode.initError, "Remon WebServer may be dead");
                recon.getObserver().onError(ex);
            }
        });
    }

    /**
     * Wraps the JSON in a LogMessage under the given topic and posts it to the fixed log server,
     * ignoring both the reply and any failure.
     */
    public void sendLog(String topic, JsonObject messages) {
        Call<LogMessage> call;
        RestLogger restLogger = provideRetrofit().create(RestLogger.class);
        LogMessage msg = new LogMessage(topic, messages);
        call = restLogger.sendLog(msg);
        Log.d("send kafka log", msg.toString());

        call.enqueue(new Callback<LogMessage>() {
            @Override
            public void onResponse(Call<LogMessage> call, Response<LogMessage> response) {
            }

            @Override
            public void onFailure(Call<LogMessage> call, Throwable t) {

            }
        });
    }

    private Cache getCache() {
        // A subdirectory of the app cache directory, taken from whichever context first builds the
        // shared client.
        File cacheDir = new File(recon.getContext().getCacheDir(), "okHttpClient_cache");
        return new Cache(cacheDir, DISK_CACHE_SIZE);
    }

    private OkHttpClient provideOkHttpClient() {
        // Only the first call builds the client, so later timeouts, pool or cache settings cannot
        // be changed through this method.
        if (okHttpClient == null)
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(10, 1000, TimeUnit.SECONDS))
                    .cache(getCache())
                    .build();
        return okHttpClient;
    }

    private Retrofit provideRetrofit() {
        if (retrofit == null) {
            // The base URL is fixed here, not taken from the config, so log calls go to the same
            // host whatever REST host is configured.
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://signal.example:2001") // 로그 서버 경로.
                    .client(provideOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
