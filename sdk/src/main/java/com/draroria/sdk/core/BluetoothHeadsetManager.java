/*
 * Manages a Bluetooth headset as the voice audio route. start() asks the adapter for the HEADSET
 * profile proxy, and the listener that receives it takes the first connected device, starts a
 * countdown and registers a receiver for connection and audio-state broadcasts. The countdown
 * calls startVoiceRecognition once a second to bring up the SCO audio link. The receiver restarts
 * the countdown when a headset connects and cancels it, switching to speakerphone, when it
 * disconnects; it also tracks SCO audio state and tells the observer. stop() cancels the
 * countdown, stops voice recognition, unregisters the receiver and closes the proxy; the listener,
 * receiver and timer all share this instance's proxy, device and flag fields.
 */
package com.draroria.sdk.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;

import com.draroria.sdk.util.Logger;

import java.util.List;

public class BluetoothHeadsetManager
{
    private static final String TAG = "BTManager";

    private Context         mContext         = null;
    private AudioManager    mAudioManager    = null;
    private BluetoothAdapter  mBluetoothAdapter = null;
    /**
     * Set only in onServiceConnected and cleared by stop(); it stays null after start() until the
     * proxy arrives asynchronously.
     */
    private BluetoothHeadset  mBluetoothHeadset;
    /**
     * The device voice recognition targets, taken from the proxy's first connected device or from
     * a connection broadcast's EXTRA_DEVICE; set to null on a disconnect broadcast.
     */
    private BluetoothDevice   mConnectedHeadset;
    private BluetoothProfileObserve  mHeadsetProfileListener = null;
    private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
    private BluetoothHeadsetObserver mObserver = null;
    private ScoAudioConnectTimer     mScoAudioTimer = null;

    /**
     * True while the countdown runs, so cancel() is called only on a started timer; cleared on
     * cancel, on SCO connect and in onFinish.
     */
    private boolean       mIsScoAudioTimerOn = false;
    /**
     * True between the audio-connected and audio-disconnected broadcasts.
     */
    private boolean       mIsOnHeadsetSco = false;
    /**
     * Guards start() and stop(), so repeated calls do nothing.
     */
    private boolean       mIsStarted = false;

    /**
     * Shared by every instance, so the receiver is registered at most once per process; stop()
     * unregisters it and the next start() registers it again.
     */
    private static boolean isFirstRegisteredHeadsetBroadcastReceiver = false;

    /* Bluetooth headset state observer */
    public interface BluetoothHeadsetObserver
    {
        public void onHeadsetConnected();
        public void onHeadsetDisconnected();
        public void onScoAudioDisconnected();
        public void onScoAudioConnected();
    }


    /**
     * The constructor is private, so this package-private factory is the only way to build one,
     * and only from com.draroria.sdk.core.
     */
    static BluetoothHeadsetManager create(Context context, AudioManager audioManager, BluetoothHeadsetObserver observer)
    {
        return new BluetoothHeadsetManager(context, audioManager, observer);
    }

    private BluetoothHeadsetManager (Context context, AudioManager audioManager, BluetoothHeadsetObserver observer)
    {
        mObserver = observer;
        mContext = context;
        mAudioManager = audioManager;

        // Null on devices without Bluetooth; start() checks for that before requesting the proxy.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHeadsetProfileListener = new BluetoothProfileObserve();
        // With 10 tries the countdown runs 10 seconds, ticking once per second.
        mScoAudioTimer = new ScoAudioConnectTimer(10);
    }

    public boolean isOnHeadsetSco()
    {
        return mIsOnHeadsetSco;
    }

    /**
     * Returns the started flag. The proxy request is asynchronous, so true here does not mean
     * onServiceConnected has run yet.
     */
    public boolean start()
    {
        Logger.w(TAG, "startReceiver");
        if(!mIsStarted)
        {
            mIsStarted = true;
            // The headset profile proxy API needs Honeycomb (API 11), so on older releases start()
            // fails and clears the flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                mIsStarted = false;
            else
            {
                // The proxy is requested only when SCO audio can be used outside a phone call.
                if ( mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall())
                {
                    Logger.e(TAG, "mBluetoothAdapter.getProfileProxy.....");
                    // True means the request was accepted; the proxy itself is delivered later
                    // through onServiceConnected.
                    if (mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET))
                        mIsStarted = true;      /* check "Can I use HEADSET profile ? " ,otherwise,return false */
                    else
                        mIsStarted = false;
                }
            }
        }

        return mIsStarted;
    }

    public void stop()
    {
        Logger.w(TAG, "stopReceiver");

        if(mIsStarted)
        {
            mIsStarted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Cancelled before the proxy is dropped because onTick dereferences
                // mBluetoothHeadset.
                if (mIsScoAudioTimerOn)
                {
                    mIsScoAudioTimerOn = false;
                    mScoAudioTimer.cancel();
                }

                // If the proxy has not arrived yet, this start never registered the receiver and
                // has no proxy to close.
                if(mBluetoothHeadset != null)
                {
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    // Unregistered on every stop, so no headset event restarts the timer once the
                    // proxy is gone.
                    if(mHeadsetBroadcastReceiver != null && isFirstRegisteredHeadsetBroadcastReceiver) {
                        mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
                        isFirstRegisteredHeadsetBroadcastReceiver = false;
                    }
                    // After closing, the field is nulled so audio-disconnect broadcasts skip
                    // stopVoiceRecognition.
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    mBluetoothHeadset = null;
                }
            }
        }
    }

    private class BluetoothProfileObserve implements BluetoothProfile.ServiceListener
    {
        public void onServiceDisconnected(int profile)
        {
            Logger.w(TAG, "BluetoothProfile listener onServiceDisconnected");
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            Logger.e(TAG, "Profile listener onServiceConnected");
            // The cast holds because start() requests only the HEADSET profile.
            mBluetoothHeadset = (BluetoothHeadset) proxy;

            /* Check available devices list */
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            // A headset already connected before the receiver is registered sends no later
            // connection broadcast, so the countdown is started here instead.
            if(devices.size() > 0)
            {
                Logger.e(TAG, "BluetoothProfile devices = " + devices);
                mConnectedHeadset = devices.get(0);      /* paired,connected one device only */
                onHeadsetConnected();

                mIsScoAudioTimerOn = true;
                mScoAudioTimer.start();  /* try to connect audio channel */
                Logger.e(TAG, "Start count down");
            }

            if(mHeadsetBroadcastReceiver != null) {
                // When the context is a finishing Activity, its receiver is unregistered and the
                // static flag cleared, so the block below registers a fresh one.
                if(mContext instanceof Activity && ((Activity)mContext).isFinishing() && isFirstRegisteredHeadsetBroadcastReceiver) {
                    mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
                    isFirstRegisteredHeadsetBroadcastReceiver = false;
                }
            }

            // The same receiver object is registered twice, once per action, and the static flag
            // keeps this from repeating in the process until stop() clears it.
            if(!isFirstRegisteredHeadsetBroadcastReceiver) {
                //Register Headset State event
                mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver();
                mContext.registerReceiver(mHeadsetBroadcastReceiver,
                        new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                mContext.registerReceiver(mHeadsetBroadcastReceiver,
                        new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
                isFirstRegisteredHeadsetBroadcastReceiver = true;
            }
        }
    }

    private void onHeadsetConnected()
    {
        Logger.e(TAG, "onHeadsetConnected......");
        if ( mObserver != null )
        {
        }
    }

    private void onHeadsetDisconnected()
    {
        Logger.e(TAG, "onHeadsetDisconnected......");
        if ( mObserver != null )
        {
        }
    }

    /**
     * Called from the receiver once SCO audio comes up; forwards to the observer when one was
     * given.
     */
    private void onScoAudioConnected()
    {
        Logger.e(TAG, "onScoAudioConnected......");
        if (mObserver != null)
            mObserver.onScoAudioConnected();
    }

    private void onScoAudioDisconnected()
    {
        Logger.e(TAG, "onScoAudioDisconnected......");
        if (mObserver != null)
            mObserver.onScoAudioDisconnected();
    }

    private class HeadsetBroadcastReceiver extends BroadcastReceiver     //Bluetooth Headset Broadcast Receiver
    {
        /**
         * Any action other than a connection change is handled as an audio-state change; the two
         * registered filters limit actions to these two.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            {
                // A missing extra counts as disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

                String sStat = "STATE_DISCONNECTED";
                if (state == BluetoothProfile.STATE_CONNECTED)
                    sStat = "STATE_CONNECTED";
                Logger.e(TAG, "\nHeadsetBroadcastReceiver Action = "+action+"\nState = "+sStat);

                // Intermediate states such as connecting or disconnecting match neither branch and
                // change nothing.
                if (state == BluetoothProfile.STATE_CONNECTED)
                {
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Logger.e(TAG, "\nHeadsetBroadcastReceiver Headset connected...mConnectedHeadset="+mConnectedHeadset);

                    /* Start count down timer,then will try SCO connection */
                    mIsScoAudioTimerOn = true;
                    mScoAudioTimer.start();

                    onHeadsetConnected();
                    Logger.e(TAG, "Start count down mConnectedHeadset:"+mConnectedHeadset);
                }
                else if (state == BluetoothProfile.STATE_DISCONNECTED)
                {
                    if (mIsScoAudioTimerOn)
                    {
                        mIsScoAudioTimerOn = false;
                        mScoAudioTimer.cancel();
                    }
                    mConnectedHeadset = null;
                    // Once the headset is gone, audio is routed to the speakerphone.
                    mAudioManager.setSpeakerphoneOn(true);
                    Logger.e(TAG, "nHeadsetBroadcastReceiver disconnected");
                }
            }
            else
            {
                // A missing extra counts as audio disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED)
                {
                    Logger.e(TAG, "\nAction = "+action+"\nState = BluetoothHeadset.STATE_AUDIO_CONNECTED");
                    Logger.e(TAG, "\nHeadset audio connected");
                    // Read by callers through isOnHeadsetSco().
                    mIsOnHeadsetSco = true;

                    /* Stop SCO try for connection */
                    if (mIsScoAudioTimerOn)
                    {
                        mIsScoAudioTimerOn = false;
                        mScoAudioTimer.cancel();
                    }
                    onScoAudioConnected();
                }
                else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                {
                    Logger.e(TAG, "\nAction = "+action+"\nState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
                    mIsOnHeadsetSco = false;
                    /* The profile proxy is released in stop() while this receiver may stay registered */
                    if (mBluetoothHeadset != null)
                        mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                    Logger.e(TAG, "Headset audio disconnected");
                }
            }
        }
    }



    /* Repeats BluetoothHeadset.startVoiceRecognition every second for tryCount seconds */
    private class ScoAudioConnectTimer extends CountDownTimer  //Count down timer for Bluetooth SCO connecting
    {
        private final static int tickInterval = 1000;

        public ScoAudioConnectTimer( int tryCount )
        {
            // For example tryCount 10 gives a 10000 ms window with a tick every 1000 ms, so about
            // ten startVoiceRecognition calls.
            super (tryCount*tickInterval, tickInterval); //count for tryCount seconds, tick for 1 second
        }
        /**
         * Each tick asks the proxy to start voice recognition on the device, which is what opens
         * the SCO channel; the isAudioConnected result is only logged.
         */
        public void onTick(long millisUntilFinished)
        {
            Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset = "+mBluetoothHeadset);
            Logger.v(TAG, "ScoAudioConnect onTick ConnectedHeadset = "+mConnectedHeadset);
            // Relies on the proxy being set; stop() cancels the timer before nulling it.
            boolean isConn = mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
            Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.isAudioConnected = " +isConn);
            Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.startVoiceRecognition....");

            // Exceptions from the call are printed and the countdown keeps running, so the next
            // tick tries again.
            try
            {
                mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Reached when the whole window passes without an audio-connected broadcast cancelling the
         * timer; it only clears the flag and logs.
         */
        public void onFinish()
        {
            mIsScoAudioTimerOn = false;
            Logger.e(TAG, "\nScoAudioConnect onFinish fail to connect to headset audio");
        }
    }
}
