/*
 * Wraps the REST calls that a RemonContext needs. Each public method builds a Retrofit client,
 * enqueues one asynchronous request, and handles the reply in its callback, reporting to recon's
 * observer where it reports at all. init is the central path: it clears the token, posts an
 * InitMessage, copies room id, URLs and ICE servers from the reply into the context and config,
 * stores the token, then opens a WebSocketClient and moves the state to INIT. getRooms and
 * getCalls parse a JSON array into Room instances. Every method except sendLog reads the context
 * passed to the constructor.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
     * Shared context that supplies config, observer, state and the log object, and receives the
     * token, room id, URLs and WebSocket client that init produces. The no-argument constructor
     * leaves it null, so any method but sendLog then throws a NullPointerException.
     */
    RemonContext recon;
    /**
     * Set only inside init's response callback; the disconnect listener reads this field, so it
     * reconnects that same client instance.
     */
    private WebSocketClient wsClient;

    public RestServiceHandler(RemonContext recon) {
        this.recon = recon;
    }

    public RestServiceHandler() {
    }

    /**
     * A new Retrofit instance is built on each call, so a changed REST host in the config takes
     * effect on the next call.
     */
    public void getRooms() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestService service = retrofit.create(RestService.class);
        Call<ResponseBody> call = service.getRooms(recon.getConfig().getServiceId());
        Logger.i(TAG, "RestServiceHandler.getRooms is called");
        // enqueue runs asynchronously; the method returns before any list exists, and results
        // arrive only through the observer.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is parsed; any other status skips to the log line, and the
                // observer hears nothing.
                if (response.code() == 200) {
                    try {
                        // string() reads the whole body at once; an IOException here is caught
                        // below and only printed.
                        String jsonString = response.body().string();
                        JSONArray roomJArr = new JSONArray(jsonString);
                        ArrayList<Room> roomArrayList = new ArrayList<>();
                        for (int i = 0; i < roomJArr.length(); i++) {
                            // Each element needs string fields id, name, serviceId and status; a
                            // missing key throws JSONException, which abandons the whole list so
                            // onSearchRooms is not called. An empty array yields an empty list,
                            // which is still delivered.
                            JSONObject roomItem = (JSONObject) roomJArr.get(i);
                            roomArrayList.add(new Room(roomItem.getString("id"),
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

                // Runs for every status code, after any parsing.
                Logger.i(TAG, "getRooms=" + response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failures are only logged; the observer gets no callback.
                Logger.e(TAG, t.getMessage());
            }
        });
    }

    /**
     * Same flow as getRooms but requests service.getCalls; the reply is parsed with the same room
     * fields and delivered through onSearchRooms.
     */
    public void getCalls() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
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
                        ArrayList<Room> roomArrayList = new ArrayList<>();
                        for (int i = 0; i < roomJArr.length(); i++) {
                            JSONObject roomItem = (JSONObject) roomJArr.get(i);
                            roomArrayList.add(new Room(roomItem.getString("id"),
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

    /**
     * Obtains a token and connection details from the REST host, then opens the WebSocket; the
     * outcome reaches the caller only through observer callbacks and state changes.
     */
    public void init() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(recon.getConfig().getRestHost())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestService service = retrofit.create(RestService.class);
        // The token is cleared before InitMessage is built from recon, so the message is created
        // while the config holds no token.
        recon.getConfig().setToken(null);

        InitMessage msg = new InitMessage(recon);

        Call<InitMessage> call = service.init(msg);
        call.enqueue(new Callback<InitMessage>() {
            @Override
            public void onResponse(Call<InitMessage> call, Response<InitMessage> response) {
                // A reply without a body or without a token counts as failure: state becomes FAIL,
                // the observer gets onStateChange and onError, and nothing else in the context
                // changes.
                if (response.body() == null || response.body().getToken() == null) {
                    Logger.d(TAG, response.raw().toString());
                    recon.setState(RemonState.FAIL);
                    recon.getObserver().onStateChange(RemonState.FAIL);
                    final RemonException ex = new RemonException(RemonErrorCode.initError, "Remon server may be dead");
                    recon.getObserver().onError(ex);
                    return;
                }
                String token = response.body().getToken();
                // Room id and both URLs are optional; a null field leaves the value already in
                // recon untouched.
                if (response.body().getRoomid() != null) {
                    recon.setRoomid(response.body().getRoomid());
                }
                if (response.body().getMsurl() != null) {
                    recon.setMsurl(response.body().getMsurl());
                }
                if (response.body().getRoomurl() != null) {
                    recon.setRoomurl(response.body().getRoomurl());
                }
                Logger.i("MainActivity", "Token is created : " + token);
                // When metadata is configured it is attached to the log object and sent at once,
                // before the INIT record at the end of this callback.
                if(recon.getConfig().getMeta() != null) {
                    recon.getKafkaLog().setMeta(recon.getConfig().getMeta());
                    sendLog("log",recon.getKafkaLog().getJsonKafkaLog());
                }

                List<PeerConnection.IceServer> configIceServers = new ArrayList<>();
                if (response.body().getIceServers() != null) {
                    // A null username or credential becomes an empty string for the WebRTC
                    // IceServer constructor. Example: a reply with two servers yields a list of
                    // three, with the fixed STUN entry added last.
                    for (IceServer iceServer : response.body().getIceServers()) {

                        PeerConnection.IceServer ice = new PeerConnection.IceServer(iceServer.getUrls(),
                                iceServer.getUsername() == null ? "" : iceServer.getUsername(),
                                iceServer.getCredential() == null ? "" : iceServer.getCredential());
                        configIceServers.add(ice);
                    }
                }
                // Public Google STUN server is always appended
                PeerConnection.IceServer iceGoogle = new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", "");
                configIceServers.add(iceGoogle);


                // Stored before the WebSocket client is constructed and connected, so both are
                // already in the config when doConnect runs.
                recon.getConfig().setIceServers(configIceServers);
                recon.getConfig().setToken(token);
                Logger.i("RestServiceHandler", "create objserver");
                // The listener reconnects only while recon is in state COMPLETE; in any other
                // state a dropped channel stays closed.
                wsClient = new WebSocketClient(recon, "FIRST", new WebSocketClient.disconnectChannelListener() {
                    @Override
                    public void onDisconnectChannel() {
                        if (recon.getState() == RemonState.COMPLETE) {
                            Log.i(getClass().getSimpleName(), "do Reconnect");
                            wsClient.doConnect("RECONNECT");
                        }
                    }
                });
                // If the first connection fails, the method returns quietly: the client is not
                // stored in recon, no observer callback fires and the state is left unchanged.
                if (!wsClient.doConnect("FIRST")) {
                    Log.i(getClass().getSimpleName(), "doConnect false");
                    return;
                } else {
                    recon.setWebSocketClient(wsClient);
                }
                if (wsClient == null) {
                    recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is not instance"));
                }
                Logger.i("RestServiceHandler", "after setWebSocketClient");
                // onInit fires before the state becomes INIT, so the observer receives the token
                // before the matching onStateChange.
                recon.getObserver().onInit(token);
                recon.setState(RemonState.INIT);
                recon.getObserver().onStateChange(RemonState.INIT);
                // The token also becomes the log object's pId, and the INIT record is sent through
                // sendLog under topic "log".
                recon.getKafkaLog().setpId(token);
                recon.getKafkaLog().setStatus(RemonState.INIT.getState());
                recon.getKafkaLog().setLog("Peer Id is created : " + token);
                recon.getKafkaLog().setLogLevel("info");
                sendLog("log",recon.getKafkaLog().getJsonKafkaLog());
            }

            @Override
            public void onFailure(Call<InitMessage> call, Throwable t) {
                // A failure with no response at all is reported the same way as a missing token,
                // except that the exception wraps the cause t.
                Logger.e("MainActivity", "Remon init process is failed, Remon WebServer is dead ");
                t.printStackTrace();
                recon.setState(RemonState.FAIL);
                recon.getObserver().onStateChange(RemonState.FAIL);
                final RemonException ex = new RemonException(t, RemonErrorCode.initError, "Remon WebServer may be dead");
                recon.getObserver().onError(ex);
            }
        });
    }

    // Log to kafka
    public void sendLog(String topic, JsonObject messages) {

        // Each call builds its own OkHttp client with 5-second connect, read and write timeouts,
        // so a slow log endpoint gives up within 5 seconds per phase.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        // The log endpoint is fixed here and does not follow the REST host in the config; sendLog
        // uses nothing from recon, so it also works after the no-argument constructor.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://signal.service.example:2001")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        final RestLogger restLogger = retrofit.create(RestLogger.class);
        // The topic and JSON payload are wrapped together in one LogMessage body.
        final LogMessage msg = new LogMessage(topic, messages);

        Call<LogMessage> call = restLogger.sendLog(msg);
        Log.d("send kafka log", msg.toString());
        // Delivery is fire-and-forget: the response message goes to logcat, and neither outcome
        // reaches the observer.
        call.enqueue(new Callback<LogMessage>() {
            @Override
            public void onResponse(Call<LogMessage> call, Response<LogMessage> response) {
                Log.d("sendLog", response.message());
            }

            @Override
            public void onFailure(Call<LogMessage> call, Throwable t) {
                Log.d("", "");
            }
        });
    }
}
