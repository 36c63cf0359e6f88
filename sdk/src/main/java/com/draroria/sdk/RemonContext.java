/*
 * Holds the shared state of one Remon session: configuration, device and network facts, the peer
 * connection, media, signalling and EGL objects, the channel, the state and observer, and the stat
 * and Kafka log objects. Components reach each other through its getters and setters. The
 * constructor fills in the fixed device details and the Kafka log, then builds a RemonStatObserver
 * bound to this context. Network helpers query ConnectivityManager and TelephonyManager on each
 * call instead of caching results. requestClose moves the state to CLOSE and notifies the
 * observer, while close() tears down the peer connection and media managers and drops the
 * references tied to one connection.
 */
package com.draroria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.core.PeerConnectionMediaManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.KafkaLog;
import com.draroria.sdk.network.WebSocketClient;
import com.draroria.sdk.stat.FractionLost;
import com.draroria.sdk.stat.RemonStatObserver;
import com.draroria.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.SessionDescription;

public class RemonContext {
    private static final String TAG = "RemonContext";

    /**
     * One flag for the whole process, shared by every RemonContext; the field is public, and the
     * static isIsFactoryInit/setIsFactoryInit accessors read and write the same value.
     */
    public static boolean gIsFactoryInit = false;

    //init user Instance
    private Context mContext;
    private Config mRemonConfig;
    private Remon mRemon;

    //Network
    private ConnectivityManager mConnectivity;
    /**
     * Only the deprecated accessors and toString touch this field; nothing here assigns it, and
     * the Kafka log's network type is computed separately in the constructor.
     */
    private String mNetworkType=null;

    //fixed basic info : Device,OS, Version
    private final String os = "android";
    /**
     * This is the API level as an integer; the Kafka log receives it as a string, so 33 becomes
     * "33".
     */
    private final int osVersion = Build.VERSION.SDK_INT;
    private final String device = Build.MODEL;
    /**
     * carrier and location are final and set once in the constructor from the TelephonyManager
     * operator name and network country ISO code; both stay null when that service is unavailable.
     */
    private final String carrier;
    private final String location;

    //Remon Logic variable
    private List<FractionLost> mAudioFractionLost;
    /**
     * The audio and video loss tables start with the five default bands from
     * setDefaultFractionLost and can be replaced through their setters; the getters hand out the
     * lists themselves.
     */
    private List<FractionLost> mVideoFractionLost;
    /**
     * isMaster changes only through setMaster; isClosing changes through setClosing and close(),
     * which resets it to false.
     */
    boolean isMaster = false;
    boolean isClosing = false;
    private String mRoomUrl, mRoomId, mMsUrl;
    /**
     * This field is called "presdp" in the accessor names, and close() leaves it in place.
     */
    private SessionDescription mSessionDescription;
    private Channel mChannel = null;

    /**
     * close() clears mEglBase, mMediaManager and mPeerConnectionManager, but leaves
     * mWebSocketClient as is.
     */
    private EglBase mEglBase = null;
    private PeerConnectionMediaManager mMediaManager = null;
    private WebSocketClient mWebSocketClient = null;
    private PeerConnectionManager mPeerConnectionManager = null;

    private RemonState mRemonState = null;
    private RemonObserver mRemonObserver = null;

    // For Stats
    private RemonStatObserver mStatObserver;
    /**
     * Built once in the constructor and kept across close(). The OS, device, network, service and
     * carrier fields are set there, and setChannel adds the channel id and type.
     */
    private KafkaLog mKafkaLog;
    private Bitmap localCapture = null;
    private CloseType mCloseType;
    // Fixed at construction, before any channel exists: the key of this context's observer in
    // the shared RemonCapturerManager.
    private final String mIdentity = UUID.randomUUID().toString();


    /**
     * Order matters here: mConnectivity and the Kafka log must exist before isWifi() and the log
     * setters run, and config must be non-null for getServiceId. The stat observer is created
     * last, so it receives a context whose loss tables are already filled.
     */
    public RemonContext(Context context, Config config) {
        mRemonConfig = config;
        mContext = context;
        mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mKafkaLog = new KafkaLog();
        mKafkaLog.setOs(os);
        mKafkaLog.setOsVersion(osVersion + "");
        mKafkaLog.setDevice(device);
        // Evaluated once at construction; anything that is not validated Wi-Fi, including no
        // network at all, is logged as "LTE".
        mKafkaLog.setNetworkType(isWifi() ? "Wifi" : "LTE");

        mKafkaLog.setSvcId(config.getServiceId());

        TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tMgr!=null){
            carrier = tMgr.getNetworkOperatorName();
            location = tMgr.getNetworkCountryIso();
            mKafkaLog.setCarrier(carrier);
        } else {
            carrier = null;
            location = null;
        }

        // Index 0 fills both the audio and the video table.
        setDefaultFractionLost(0);
        mStatObserver = new RemonStatObserver(this);
    }

    /**
     * On API 23 and later it reads the active network's capabilities and returns true only when
     * that network has internet, is validated and uses Wi-Fi transport; a cellular, unvalidated or
     * capability-less network gives false. Before API 23 it compares the active NetworkInfo type
     * with TYPE_WIFI. The connectivity service is fetched again if close() dropped it.
     */
    private boolean isWifi() {
        if (mConnectivity == null) {
            mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        assert mConnectivity!=null;
        if(Build.VERSION.SDK_INT > 22){ //Build.VERSION_CODES.LOLLIPOP_MR1
            NetworkCapabilities networkCapabilities = mConnectivity.getNetworkCapabilities(mConnectivity.getActiveNetwork());
            if (networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return false;
                }
            }
        }
        else {
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();
            // A missing NetworkInfo maps to 0, which equals TYPE_MOBILE, so the method returns
            // false in that case.
            int netType = info != null ? info.getType() : 0;
            if (netType == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the same capability test as isWifi() but without the transport check, so any validated,
     * internet-capable network counts. Before API 23 it asks whether the active NetworkInfo is
     * connected. It returns false when no connectivity service can be obtained.
     */
    public boolean isNetworkAvailable() {
        if (mConnectivity == null) {
            mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if(mConnectivity == null ){
            return false;
        }

        if(Build.VERSION.SDK_INT > 22){ // Build.VERSION_CODES.LOLLIPOP_MR1
            NetworkCapabilities networkCapabilities = mConnectivity.getNetworkCapabilities(mConnectivity.getActiveNetwork());
            if (networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }
        else {
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();
            if (info!=null && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    // out : "wf", "2g", "3g", "4g" or "no"
    public String getNetworkTypeForInit(){
        boolean isWifi = false;

        // A failure inside isWifi() yields "no" instead of propagating, and the message is only
        // logged.
        try {
            isWifi = isWifi();
        }catch (Exception e){
            Logger.e(TAG,e.getMessage());
            return "no";
        }

        if(isWifi){
            return "wf";
        }
        // Only reached when the device is not on validated Wi-Fi, so the mobile radio type decides
        // the result: NETWORK_TYPE_HSPAP gives "3g" and NETWORK_TYPE_LTE gives "4g". Any type not
        // listed, including unknown, returns "no".
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        int networkType = telephonyManager.getNetworkType();
        switch(networkType){
            case TelephonyManager.NETWORK_TYPE_GPRS :
            case TelephonyManager.NETWORK_TYPE_EDGE :
            case TelephonyManager.NETWORK_TYPE_CDMA :
            case TelephonyManager.NETWORK_TYPE_1xRTT :
            case TelephonyManager.NETWORK_TYPE_IDEN :
                return "2g";

            case TelephonyManager.NETWORK_TYPE_UMTS :
            case TelephonyManager.NETWORK_TYPE_EVDO_0 :
            case TelephonyManager.NETWORK_TYPE_EVDO_A :
            case TelephonyManager.NETWORK_TYPE_HSDPA :
            case TelephonyManager.NETWORK_TYPE_HSUPA :
            case TelephonyManager.NETWORK_TYPE_HSPA :
            case TelephonyManager.NETWORK_TYPE_EVDO_B :
            case TelephonyManager.NETWORK_TYPE_EHRPD :
            case TelephonyManager.NETWORK_TYPE_HSPAP :
                return "3g";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";

            case TelephonyManager.NETWORK_TYPE_UNKNOWN :
            default:
                return "no";

        }
    }

    /**
     * Stops stat reporting, closes the peer connection and then the media manager, and drops the
     * managers, the EGL base and Remon. Config, channel, observer and Kafka log are kept.
     * isClosing goes back to false once the close is done.
     */
    public void close(){
        mStatObserver.stopReport();
        if (mPeerConnectionManager != null) {
            mPeerConnectionManager.close();
        }
        if (mMediaManager != null) {
            mMediaManager.close();
        }
        mPeerConnectionManager = null;
        mMediaManager = null;
        mEglBase = null;
        mRemon = null;
        // Also drops the connectivity service; isWifi() and isNetworkAvailable() fetch it again on
        // their next call.
        mConnectivity = null;

        isClosing = false;
        Logger.d(TAG, "remonContext close is done");
    }

    /**
     * index selects which tables are rebuilt: a value below 2 rebuilds the audio table, and any
     * value but 1 rebuilds the video table. So 0 or a negative value resets both, 1 resets only
     * audio, and 2 or more resets only video. Each table gets five FractionLost entries numbered 1
     * to 5, each with a lower and upper bound, the fifth open-ended up to Float.MAX_VALUE. New
     * lists replace the old ones rather than editing them.
     */
    private void setDefaultFractionLost(int index) {
        if (index < 2) {    // for AudioFractionLost
            ArrayList<FractionLost> aflosts = new ArrayList<>(5);

            aflosts.add(new FractionLost(1, 0f, 50f));
            aflosts.add(new FractionLost(2, 51f, 150f));
            aflosts.add(new FractionLost(3, 151f, 200f));
            aflosts.add(new FractionLost(4, 201f, 250f));
            aflosts.add(new FractionLost(5, 251f, Float.MAX_VALUE));

            mAudioFractionLost = aflosts;
        }

        if (index != 1) {    // for VideoFractionLost
            ArrayList<FractionLost> vflosts = new ArrayList<>(5);

            vflosts.add(new FractionLost(1, 0f, 40f));
            vflosts.add(new FractionLost(2, 41f, 55f));
            vflosts.add(new FractionLost(3, 56f, 70f));
            vflosts.add(new FractionLost(4, 71f, 90f));
            vflosts.add(new FractionLost(5, 91f, Float.MAX_VALUE));

            mVideoFractionLost = vflosts;
        }
    }

    /*Getter Setter*/

    @Override
    public int hashCode() {
        // Built only from the Android context and the config, so both must be non-null. Two
        // contexts sharing both give the same hash, computed as 31 * context hash + config hash.
        int result = mContext.hashCode();
        result = 31 * result + mRemonConfig.hashCode();
        return result;
    }

    public static boolean isIsFactoryInit() {
        return gIsFactoryInit;
    }

    public static void setIsFactoryInit(boolean isFactoryInit) {
        RemonContext.gIsFactoryInit = isFactoryInit;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Config getConfig() {
        return mRemonConfig;
    }

    public void setConfig(Config config) {
        mRemonConfig = config;
    }

    public String getOs() {
        return os;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getDevice() {
        return device;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getLocation() {
        return location;
    }

    public List<FractionLost> getAudioFractionLost() {
        return mAudioFractionLost;
    }

    public void setAudioFractionLost(List<FractionLost> audioFractionLost) {
        mAudioFractionLost = audioFractionLost;
    }

    public List<FractionLost> getVideoFractionLost() {
        return mVideoFractionLost;
    }

    public void setVideoFractionLost(List<FractionLost> videoFractionLost) {
        mVideoFractionLost = videoFractionLost;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public boolean isClosing() {
        return isClosing;
    }

    public void setClosing(boolean closing) {
        isClosing = closing;
    }

    public String getRoomurl() {
        return mRoomUrl;
    }

    public void setRoomurl(String roomurl) {
        mRoomUrl = roomurl;
    }

    public String getRoomid() {
        return mRoomId;
    }

    public String getMsurl() {
        return mMsUrl;
    }

    public void setMsurl(String msurl) {
        mMsUrl = msurl;
    }

    public void setRoomid(String roomid) {
        mRoomId = roomid;
    }

    public SessionDescription getPresdp() {
        return mSessionDescription;
    }

    public void setPresdp(SessionDescription presdp) {
        mSessionDescription = presdp;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public void setChannel(Channel channel) {
        mChannel = channel;
        // channel must be non-null with a non-null type, since both are dereferenced here; the
        // Kafka log takes the channel id and the type's string form.
        mKafkaLog.setChId(channel.getId());
        mKafkaLog.setChType(channel.getType().toString());
    }

    public WebSocketClient getWebSocketClient() {
        return mWebSocketClient;
    }

    public void setWebSocketClient(WebSocketClient webSocketClient) {
        mWebSocketClient = webSocketClient;
    }

    public EglBase getEglBase() {
        return mEglBase;
    }

    public void setEglBase(EglBase eglBase) {
        mEglBase = eglBase;
    }

    public PeerConnectionMediaManager getMediaManager() {
        return mMediaManager;
    }

    public void setMediaManager(PeerConnectionMediaManager mediaManager) {
        mMediaManager = mediaManager;
    }

    public PeerConnectionManager getPeerConnectionManager() {
        return mPeerConnectionManager;
    }

    public void setPeerConnectionManager(PeerConnectionManager peerConnectionManager) {
        mPeerConnectionManager = peerConnectionManager;
    }

    public RemonObserver getObserver() {
        return mRemonObserver;
    }

    public void setObserver(RemonObserver observer) {
        mRemonObserver = observer;
    }

    public RemonState getState() {
        return mRemonState;
    }

    public void setState(RemonState state) {
        mRemonState = state;
    }

    /**
     * Returns the same field as getState().
     */
    public RemonState getRemonState() {
        return mRemonState;
    }

    public String getIdentity() {
        return mIdentity;
    }

    /**
     * Records who closed and takes the session to CLOSE: the observer gets onStateChange(CLOSE),
     * on which a RemonClient runs Remon.close() on the main thread, and then onClose(closeType).
     * It runs whatever the current state is, so a close after CLOSE is still reported.
     */
    public void requestClose(CloseType closeType) {
        Logger.d(TAG, "requestClose: " + closeType);
        setCloseType(closeType);
        setState(RemonState.CLOSE);
        if (mRemonObserver != null) {
            mRemonObserver.onStateChange(RemonState.CLOSE);
            mRemonObserver.onClose(closeType);
        }
    }

    public RemonStatObserver getStatObserver() {
        return mStatObserver;
    }

    public void setStatObserver(RemonStatObserver statObserver) {
        mStatObserver = statObserver;
    }


    public Bitmap getLocalCapture() {
        return localCapture;
    }

    public void setLocalCapture(Bitmap localCapture) {
        this.localCapture = localCapture;
    }

    public KafkaLog getKafkaLog() {
        return mKafkaLog;
    }

    public CloseType getCloseType() {
        return mCloseType;
    }

    public void setCloseType(CloseType closeType) {
        mCloseType = closeType;
    }

    public Remon getRemon() {
        return mRemon;
    }

    public void setRemon(Remon remon) {
        mRemon = remon;
    }

    @Deprecated
    public String getNetworkType() {
        return mNetworkType;
    }

    @Deprecated
    public void setNetworkType(String networkType) {
        this.mNetworkType = networkType;
    }

    @Override
    public String toString() {
        return "RemonContext{" +
                "context=" + mContext +
                ", config=" + mRemonConfig +
                ", networkType='" + mNetworkType + '\'' +
                ", os='" + os + '\'' +
                ", osVersion=" + osVersion +
                ", device='" + device + '\'' +
                ", carrier='" + carrier + '\'' +
                ", location='" + location + '\'' +
                ", audioFractionLost=" + mAudioFractionLost +
                ", videoFractionLost=" + mVideoFractionLost +
                ", isMaster=" + isMaster +
                ", isClosing=" + isClosing +
                ", roomurl='" + mRoomUrl + '\'' +
                ", roomid='" + mRoomId + '\'' +
                ", presdp=" + mSessionDescription +
                ", channel=" + mChannel +
                ", webSocketClient=" + mWebSocketClient +
                ", eglBase=" + mEglBase +
                ", mediaManager=" + mMediaManager +
                ", peerConnectionManager=" + mPeerConnectionManager +
                ", observer=" + mRemonObserver +
                ", state=" + mRemonState +
                ", statObserver=" + mStatObserver +
                ", localCapture=" + localCapture +
                '}';
    }
}
