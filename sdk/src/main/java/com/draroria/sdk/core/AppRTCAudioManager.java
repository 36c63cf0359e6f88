package com.draroria.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemondroidUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.ThreadUtils;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * AppRTCAudioManager manages the audio related parts of a call.
 */
public class AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager";
  private static final String SPEAKERPHONE_AUTO = "auto";
  private static final String SPEAKERPHONE_TRUE = "true";
  private static final String SPEAKERPHONE_FALSE = "false";

  private RemonContext recon = null;
  /**
   * AudioDevice is the names of possible audio devices that we currently
   * support.
   */
  public static enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH }

  /** Selected audio device change event. */
  public interface AudioManagerEvents {
    // Callback fired once audio device is changed or list of available audio devices changed.
    void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
  }

  private AudioManagerEvents audioManagerEvents;

  private int priorVolume = 5;

  public int getPriorVolume() {
    return priorVolume;
  }
  public void setPriorVolume(int priorVolume) {
    this.priorVolume = priorVolume;
  }

  // Create the AudioManager. The AudioManager configures the
  // audio HW for VoIP calls.
  public static AppRTCAudioManager create(Context context, RemonContext recon, Runnable deviceStateChangeListener) {
    return new AppRTCAudioManager(context, recon, deviceStateChangeListener);
  }

  // Same, on the session's own Android context.
  public static AppRTCAudioManager create(RemonContext recon, Runnable deviceStateChangeListener) {
    return create(recon.getContext(), recon, deviceStateChangeListener);
  }

  private boolean initialized = false;
  private final Context apprtcContext;
  private AudioManager audioManager;

  private final Runnable onStateChangeListener;


  public void printAudioStatus() {
    Logger.i(TAG, "mode:" + audioManager.getMode() + "" +
            "/ringerMode:" + audioManager.getRingerMode());
    Logger.i(TAG, "streamMaxVolume(voicecall):" + audioManager.getStreamVolume(
            AudioManager.STREAM_VOICE_CALL));
    Logger.i(TAG, "streamMaxVolume(system):" + audioManager.getStreamVolume(
            AudioManager.STREAM_SYSTEM));
    Logger.i(TAG, "streamMaxVolume(RING):" + audioManager.getStreamVolume(
            AudioManager.STREAM_RING));
    Logger.i(TAG, "streamMaxVolume(MUSIC):" + audioManager.getStreamVolume(
            AudioManager.STREAM_MUSIC));
    Logger.i(TAG, "streamMaxVolume(ALARM):" + audioManager.getStreamVolume(
            AudioManager.STREAM_ALARM));
  }

  public AudioManager getAudioManager() {
    return audioManager;
  }

  private int savedAudioMode = AudioManager.MODE_INVALID;
  private boolean savedIsSpeakerPhoneOn = false;
  private boolean savedIsMicrophoneMute = false;
  private final AudioDevice defaultAudioDevice;


  private BluetoothHeadsetManager btManager = null;
  private boolean savedIsBtPhoneOn = false;
  private boolean connectedBtHeadset = false;
  private final String useSpeakerphone;

  // Contains the currently selected audio device.
  private AudioDevice selectedAudioDevice;

  // Contains a list of available audio devices. A Set collection is used to avoid duplicate elements.
  private final Set<AudioDevice> audioDevices = new HashSet<>();

  private BroadcastReceiver wiredHeadsetReceiver;

  // Construction.
  private AppRTCAudioManager(Context context, RemonContext recon, Runnable deviceStateChangeListener) {
    apprtcContext = context;
    this.recon = recon;
    this.onStateChangeListener = deviceStateChangeListener;
    WebRtcAudioTrack.setAudioTrackUsageAttribute(AudioManager.STREAM_SYSTEM);
    audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBtAdapter != null) {
      mBtAdapter.getProfileProxy(context, mA2dpListener, BluetoothProfile.A2DP);
    }
    // The volume is read from the stream type given in the config, then published through
    // Remon.gRemonVolume.
    priorVolume = audioManager.getStreamVolume(recon.getConfig().getStreamType());
    Remon.gRemonVolume = priorVolume;
    printAudioStatus();
    useSpeakerphone = recon.getConfig().getSpeakerPhone();

    Logger.i(TAG, "speaker phone mode:" + useSpeakerphone);

    // Only the exact string "false" selects the earpiece. "auto", "true" or any other value gives
    // the speaker. The config value must be non-null, since equals is called on it.
    if(useSpeakerphone.equals(SPEAKERPHONE_FALSE)) {
      defaultAudioDevice = AudioDevice.EARPIECE;
    } else {
      defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    }

    // The SCO helper is created only when the platform allows SCO off call. Otherwise btManager
    // stays null, which init and close check.
    if (audioManager.isBluetoothScoAvailableOffCall()) {
      btManager = BluetoothHeadsetManager.create(
              context, audioManager, new BluetoothHeadsetManager.BluetoothHeadsetObserver() {
                @Override
                public void onHeadsetDisconnected() {

                }

                @Override
                public void onHeadsetConnected() {

                }

                @Override
                public void onScoAudioDisconnected() {
                  // The flag is set before re-evaluating because onBluetoothReceiverChangedState
                  // reads it.
                  connectedBtHeadset = false;
                  Logger.d(TAG, "BluetoothHeadset.onDisconnected");
                  onBluetoothReceiverChangedState();
                }
                @Override
                public void onScoAudioConnected() {
                  connectedBtHeadset = true;
                  Logger.d(TAG, "BluetoothHeadset.onConnected");
                  onBluetoothReceiverChangedState();
                }
              }
      );

    }
    // Log device capabilities
    RemondroidUtils.logDeviceInfo(TAG);
  }

  /**
   * Priority is Bluetooth, then wired headset, then the default device (the earpiece when speaker
   * phone is disabled).
   */
  private void onBluetoothReceiverChangedState() {
    if(connectedBtHeadset)
      updateAudioDeviceState(AudioDevice.BLUETOOTH);
    else {
      if(isHeadsetOn())
        updateAudioDeviceState(AudioDevice.WIRED_HEADSET);
      else
        updateAudioDeviceState(defaultAudioDevice);
    }
  }

  public void init() {
    Logger.d(TAG, "init");
    // Repeated calls do nothing until close resets the flag.
    if (initialized) {
      return;
    }
    // Store current audio state so we can restore it when close() is
    // called.
    savedAudioMode = audioManager.getMode();
    savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();
    savedIsBtPhoneOn = audioManager.isBluetoothScoOn();

    // Request audio focus before making any device switch.
    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);


    // Start in MODE_NORMAL as the default audio mode.
    audioManager.setMode(AudioManager.MODE_NORMAL);

    // Always disable microphone mute during a WebRTC call.
    setMicrophoneMute(false);

    // Do initial selection of audio device. This setting can later be changed
    // by adding/removing a BT or wired headset.
    connectedBtHeadset = hasBluetoothSco();
    // connectedBtHeadset, set just above, only affects the device list built in
    // updateAudioDeviceState. A Bluetooth headset is never chosen as the start device here.
    AudioDevice startDevice = isHeadsetOn() ? AudioDevice.WIRED_HEADSET : defaultAudioDevice;
    updateAudioDeviceState(startDevice);

    // startScoAudio checks for the main thread, so init must be called on it.
    startScoAudio();

    // Register receiver for broadcast intents related to adding/removing a
    // wired headset.
    registerForWiredHeadsetIntentBroadcast();
    // This A2DP receiver is unregistered together with the wired one in
    // unregisterForWiredHeadsetIntentBroadcast.
    IntentFilter intentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    apprtcContext.registerReceiver(mA2dpBlutoothReceiver, intentFilter);

    initialized = true;
    if(btManager!= null) {
      btManager.start();
    }
  }


  /**
   * Like init(), and also reports every device selection to the given events. Must run on the
   * main thread, as init() does.
   */
  public void start(AudioManagerEvents audioManagerEvents) {
    this.audioManagerEvents = audioManagerEvents;
    init();
  }

  /** Stops listening for wired and A2DP headset broadcasts; the audio state is kept. */
  public void unregisterReceiver() {
    unregisterForWiredHeadsetIntentBroadcast();
  }

  public void close() {
    Logger.d(TAG, "close");
    // Without a prior init there is no saved state to restore.
    if (!initialized) {
      return;
    }

    // Events are stopped before restoring, so a headset change cannot override the restored state.
    stopScoAudio();
    unregisterForWiredHeadsetIntentBroadcast();
    if(btManager != null) {
      btManager.stop();
    }
    if (mBtAdapter != null && mA2dpService != null) {
      mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
    }
    // Restore previously stored audio states.
    setSpeakerphoneOn(savedIsSpeakerPhoneOn);
    setMicrophoneMute(savedIsMicrophoneMute);
    audioManager.setMode(savedAudioMode);

    // Abandon audio focus. Gives the previous focus owner, if any, focus.
    audioManager.abandonAudioFocus(null);

    printAudioStatus();

    initialized = false;
    Logger.d(TAG, "AudioManager close is done");
  }

  public void setAudioDevice(AudioDevice device) {
    Logger.d(TAG, "setAudioDevice(device=" + device + ")");

    // Only the speakerphone flag is switched here. Earpiece, wired and Bluetooth all just turn it
    // off and leave routing to the system.
    switch (device) {
      case SPEAKER_PHONE:
        setSpeakerphoneOn(true);
        selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
        break;
      case EARPIECE:
        setSpeakerphoneOn(false);
        selectedAudioDevice = AudioDevice.EARPIECE;
        break;
      case WIRED_HEADSET:
        setSpeakerphoneOn(false);
        selectedAudioDevice = AudioDevice.WIRED_HEADSET;
        break;
      case BLUETOOTH:
        setSpeakerphoneOn(false);
        selectedAudioDevice = AudioDevice.BLUETOOTH;
        break;
      default:
        Logger.e(TAG, "Invalid audio device selection");
        break;
    }

     // Listeners are notified on every call, even when the selection is unchanged or the device
     // was invalid.
     onAudioManagerChangedState();
  }

  /** Returns current set of available/selectable audio devices. */
  public Set<AudioDevice> getAudioDevices() {
    // A copy is returned, so later clear() calls do not change what the caller holds, and the
    // caller cannot modify it.
    return Collections.unmodifiableSet(new HashSet<>(audioDevices));
  }

  /** Returns the currently selected audio device. */
  public AudioDevice getSelectedAudioDevice() {
    return selectedAudioDevice;
  }

  private void registerForWiredHeadsetIntentBroadcast() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    /** Receiver which handles changes in wired headset availability. */
    wiredHeadsetReceiver = new BroadcastReceiver() {
      private static final int STATE_UNPLUGGED = 0;
      private static final int STATE_PLUGGED = 1;
      private static final int HAS_NO_MIC = 0;
      private static final int HAS_MIC = 1;

      @Override
      public void onReceive(Context context, Intent intent) {
        // Missing extras count as unplugged with no microphone.
        int state = intent.getIntExtra("state", STATE_UNPLUGGED);
        int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
        String name = intent.getStringExtra("name");
        Logger.d(TAG, "BroadcastReceiver.onReceive" + RemondroidUtils.getThreadInfo() + ": "
                        + "a=" + intent.getAction() + ", s="
                        + (state == STATE_UNPLUGGED ? "unplugged" : "plugged") + ", m="
                        + (microphone == HAS_MIC ? "mic" : "no mic") + ", n=" + name + ", sb="
                        + isInitialStickyBroadcast()
        );
        boolean hasWiredHeadset = (state == STATE_PLUGGED);
        switch (state) {
          case STATE_UNPLUGGED:
            // On unplug, Bluetooth is preferred, then the default device.
            if(connectedBtHeadset)
              updateAudioDeviceState(AudioDevice.BLUETOOTH);
            else
              updateAudioDeviceState(defaultAudioDevice);
            break;
          case STATE_PLUGGED:
            // Skips a redundant update when the wired headset is already selected.
            if (selectedAudioDevice != AudioDevice.WIRED_HEADSET)
              updateAudioDeviceState(AudioDevice.WIRED_HEADSET);
            break;
          default:
            Logger.e(TAG, "Invalid state");
            break;
        }
      }
    };
    apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);

  }

  private BluetoothAdapter mBtAdapter;
  private BluetoothA2dp mA2dpService;

  private BroadcastReceiver mA2dpBlutoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      String action = intent.getAction();
      Log.d(TAG, "receive intent for action : " + action);
      if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
        // A2DP service state transition
        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
        // Intermediate states such as connecting or disconnecting are ignored. Only fully
        // connected or disconnected changes the selection.
        if(state == BluetoothA2dp.STATE_CONNECTED) {
          setIsA2dpReady(true);
          connectedBtHeadset = true;
          Logger.d(TAG, "BluetoothHeadset.onConnected");
          onBluetoothReceiverChangedState();
        } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
          setIsA2dpReady(false);
          connectedBtHeadset = false;
          Logger.d(TAG, "BluetoothHeadset.onDisconnected");
          onBluetoothReceiverChangedState();
        }
      } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
        // Playing-state changes are only logged and never change routing.
        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
        if(state == BluetoothA2dp.STATE_PLAYING) {
          Log.d(TAG, "A2DP start playing");
        }
        else
          Log.d(TAG, "A2DP stop playing");
      }
    }
  };

  boolean mIsA2dpReady = false;
  void setIsA2dpReady(boolean ready) {
    mIsA2dpReady = ready;
  }


  private BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener(){
    public void onServiceConnected(int profile, BluetoothProfile a2dp) {
      Log.d(TAG, "a2dp service connected. profile = " + profile);
      if(profile == BluetoothProfile.A2DP) {
        mA2dpService = (BluetoothA2dp) a2dp;
        // If A2DP is not on yet, selection waits for the connection-state broadcast.
        if(audioManager.isBluetoothA2dpOn()) {
          setIsA2dpReady(true);
          connectedBtHeadset = true;
          Logger.d(TAG, "BluetoothHeadset.onConnected");
          onBluetoothReceiverChangedState();
        } else {
          Log.d(TAG, "bluetooth a2dp is not on while service connected");
        }
      }
    }
    public void onServiceDisconnected(int profile) {
      // Clears the Bluetooth state whichever profile was disconnected.
      setIsA2dpReady(false);
      connectedBtHeadset = false;
      Logger.d(TAG, "BluetoothHeadset.onDisconnected");
      onBluetoothReceiverChangedState();
    }
  };

  private void unregisterForWiredHeadsetIntentBroadcast() {
    // wiredHeadsetReceiver also marks that both receivers are registered. It is reset to null
    // below, so later calls, including the one from finalize, do nothing.
    if(wiredHeadsetReceiver == null) {
      return;
    }

    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
      apprtcContext.unregisterReceiver(mA2dpBlutoothReceiver);
    } catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    }
    wiredHeadsetReceiver = null;
  }

  /* Sets the speaker phone mode. */
  public void setSpeakerphoneOn(boolean on) {
    // Skips the system call when the state already matches.
    boolean wasOn = audioManager.isSpeakerphoneOn();
    if (wasOn == on) {
      return;
    }
    audioManager.setSpeakerphoneOn(on);
  }

  /* Sets the microphone mute state. */
  private void setMicrophoneMute(boolean on) {
    boolean wasMuted = audioManager.isMicrophoneMute();
    if (wasMuted == on) {
      return;
    }
    audioManager.setMicrophoneMute(on);
  }

  public void setMicMute(boolean bMute) {
    setMicrophoneMute(bMute);
  }

  /* Gets the current earpiece state. */
  private boolean hasEarpiece() {
    // Telephony support is taken to mean the device has an earpiece, so devices without it get
    // only the speaker.
    return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  /** Checks whether a wired headset is connected or not. */
  @SuppressWarnings("deprecation")
  @Deprecated
  private boolean hasWiredHeadset() {
    return audioManager.isWiredHeadsetOn();
  }

  @TargetApi(Build.VERSION_CODES.M)
  private boolean isHeadsetOn() {
    // Before API 23, an active A2DP link also counts as a headset, so a Bluetooth A2DP device can
    // end up selected as WIRED_HEADSET. From 23 on, only wired headphone and headset outputs
    // count.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    } else {
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (int i = 0; i < devices.length; i++) {
        AudioDeviceInfo device = devices[i];
        if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
          return true;
      }
      return false;
    }
  }

  private boolean hasBluetoothSco() {
    return audioManager.isBluetoothScoOn();
  }

  /** Updates list of possible audio devices and make new device selection. */
  private void updateAudioDeviceState(boolean hasWiredHeadset) {
    // Update the set of available audio devices.
    audioDevices.clear();

    if (hasWiredHeadset) {
      // If a wired headset is connected, then it is the only possible option.
      audioDevices.add(AudioDevice.WIRED_HEADSET);
    } else {
      // No wired headset, hence the audio-device list can contain speaker phone (on a tablet), or speaker phone and earpiece (on mobile phone).

      audioDevices.add(AudioDevice.SPEAKER_PHONE);
      if (hasEarpiece()) {
        audioDevices.add(AudioDevice.EARPIECE);
      }
    }
    Logger.d(TAG, "audioDevices: " + audioDevices);


    if (hasWiredHeadset) {
      // If a wired headset is connected, then wired headset is used as audio device.
      setAudioDevice(AudioDevice.WIRED_HEADSET);
    } else {
      // |defaultAudioDevice| contains either AudioDevice.SPEAKER_PHONE or AudioDevice.EARPIECE depending on the user's selection.
      setAudioDevice(defaultAudioDevice);
    }
  }

  /**
   * Rebuilds the list of available devices and selects the requested device.
   * A connected headset overrides the request; speaker phone is ignored when it is disabled.
   */
  private void updateAudioDeviceState(AudioDevice newDevice) {
    // Comparing names is equivalent to comparing the enum constants. The early return leaves both
    // the device list and the current selection untouched.
    if(useSpeakerphone.equals(SPEAKERPHONE_FALSE)
            && newDevice.name().equals(AudioDevice.SPEAKER_PHONE.name()))
      return;

    audioDevices.clear();
    // A wired headset replaces the requested device. A Bluetooth headset only appears in the list,
    // and the requested device is kept.
    if (isHeadsetOn() || connectedBtHeadset) {
      if(isHeadsetOn()) {
        audioDevices.add(AudioDevice.WIRED_HEADSET);
        newDevice = AudioDevice.WIRED_HEADSET;
      }
      else if(connectedBtHeadset)
        audioDevices.add(AudioDevice.BLUETOOTH);
    } else {
      // No Bluetooth or wired headset and hence the audio-device list can contain speaker phone (on a tablet), or speaker phone and earpiece (on mobile phone).

      if (hasEarpiece()) {
        audioDevices.add(AudioDevice.EARPIECE);
      }
      audioDevices.add(AudioDevice.SPEAKER_PHONE);
    }

    Logger.i(TAG, "audioDevice:" + newDevice.name());
    setAudioDevice(newDevice);
  }

  public void startScoAudio() {
    // Fails when not called on the main thread.
    ThreadUtils.checkIsOnMainThread();
    if(audioManager != null) {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
    }
  }
  public void stopScoAudio() {
    ThreadUtils.checkIsOnMainThread();
    if(audioManager != null) {
      audioManager.stopBluetoothSco();
      audioManager.setBluetoothScoOn(false);
    }
  }

  private void onAudioManagerChangedState() {
    Logger.d(TAG, "onAudioManagerChangedState: devices=" + audioDevices + ", selected=" + selectedAudioDevice);
    // A two-entry list can only be earpiece plus speaker, and the assertion checks that.
    if (audioDevices.size() == 2) {
      RemondroidUtils.assertIsTrue(audioDevices.contains(
          AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE));
    } else if (audioDevices.size() == 1) {
      // do nothing.
    } else {
      // Lists built in updateAudioDeviceState hold one or two entries. Any other size, such as an
      // empty list before the first update, is only warned about when neither wired nor Bluetooth
      // is selected.
      if(selectedAudioDevice != AudioDevice.WIRED_HEADSET && selectedAudioDevice != AudioDevice.BLUETOOTH)
        Logger.w(TAG, "Invalid device list");
    }
    // A null listener skips both the routing log and the notification.
    if (onStateChangeListener != null) {
      if(selectedAudioDevice == AudioDevice.WIRED_HEADSET) {
        Logger.i(TAG, "AudioDevice -> AudioReceiver");
      } else if(selectedAudioDevice == AudioDevice.SPEAKER_PHONE) {
        Logger.i(TAG, "AudioDevice -> AudioSpeaker");
      } else if(selectedAudioDevice == AudioDevice.EARPIECE) {
        Logger.i(TAG, "AudioDevice -> AudioEarphone");
      } else if(selectedAudioDevice == AudioDevice.BLUETOOTH) {
        Logger.i(TAG, "AudioDevice -> AudioBluetooth");
      }
      // Run callback to notify a listening client.
      onStateChangeListener.run();
    }
    if (audioManagerEvents != null) {
      audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Fallback cleanup when close never ran. It does nothing if the receivers are already
    // unregistered.
    unregisterForWiredHeadsetIntentBroadcast();
    super.finalize();
  }
}
