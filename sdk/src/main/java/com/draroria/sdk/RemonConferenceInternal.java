/*
 * Runs a multi-party room as a table of eight participant slots, with the local master participant
 * in slot 0 and each remote channel in one of the other slots. Call create() first, then
 * join(room), and usually on() before remote users arrive. When the master's channel is created it
 * fetches the room's channels, and each "join" or "leave" room event runs through
 * conferenceController. That method fills or clears a slot, builds a participant that copies the
 * master's connection settings and reports its events to the viewer callbacks. mLocker guards slot
 * reads and writes in the lookup, set and remove helpers.
 */
package com.draroria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.Logger;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

class RemonConferenceInternal implements RemonConference.RemonConferenceViewer {
    /**
     * One seat in the conference; a slot counts as occupied for getAvailableIndex only when both
     * name and client are non-null.
     */
    class RemonSlotItem {
        String name;
        RemonParticipant client;
        RemonSlotItem() {
            name = null;
            client = null;
        }
    }

    private RemonConference.RemonConferenceCallbacks mMasterUserCallback;
    private RemonConference.RemonConferenceViewerCallback mJoinedUserCallback;
    private RemonConference.OnUserJoinedCallback mUserJoinedCallback;

    /**
     * Preallocated once with eight slot objects that are never added or removed, so slot indices
     * stay stable; remove only clears their fields.
     */
    private ArrayList<RemonSlotItem> mConferenceArray;
    private final Object mLocker = new Object();
    private String mRemonRoomName;

    private final String TAG = "RemonConference";
    /**
     * Posts fetched-channel joins to the main thread so conferenceController runs there for them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    RemonConferenceInternal() {
        mConferenceArray = new ArrayList<RemonSlotItem>();
        int MAX_USER_COUNT = 8;
        for (int i = 0; i < MAX_USER_COUNT; ++i) {
            mConferenceArray.add(new RemonSlotItem());
        }
    }

    /**
     * The app receives the master participant through onInitialized before initRemon runs. The
     * returned callbacks object is what the master's handlers below read, so the app fills it in
     * after this returns.
     */
    @NotNull RemonConference.RemonConferenceCallbacks create(@NotNull RemonConference.OnInitializedCallback callback) {
        RemonParticipant client = new RemonParticipant();
        callback.onInitialized(client);

        // Slot 0 is given the name "" rather than null so getAvailableIndex treats it as taken,
        // and remote participants therefore start at index 1.
        client.initRemon(RemonClientData.RemonType.RemonRoom,null);
        set(0, "", client);

        client.onCreate(channel -> {
            Logger.d(TAG, "master participant onCreate");
            if (mMasterUserCallback != null && mMasterUserCallback.createCallback!= null) {
                mMasterUserCallback.createCallback.onCreate(channel);
            }
            // Storing the master's own channel in slot 0 makes a later "join" for that same
            // channel return -2 from getAvailableIndex, so the master never opens a participant
            // for itself.
            setMasterChannelName(channel);
            fetchChannels();
        });

        client.onError(e -> {
            Logger.d(TAG, "master participant onError:" + e.getDescription());
            if (mMasterUserCallback != null && mMasterUserCallback.errorCallback != null) {
                mMasterUserCallback.errorCallback.onError(e);
            }
            // An error on the master closes every participant, master included.
            closeAll();
        });

        client.onClose(() -> {
            Logger.d(TAG, "master participant onClose");
            // Clearing slot 0 first makes later join() calls throw and stops conferenceController
            // from handling "join" events.
            remove(0);
            if (mMasterUserCallback != null && mMasterUserCallback.closeCallback != null) {
                mMasterUserCallback.closeCallback.onClose();
            }
            mMasterUserCallback = null;
            closeAll();
        });

        client.onRoomEvent((type, channel) -> {
            Logger.d(TAG, "onRoomEvent: type=" + type + ",channel=" + channel);
            conferenceController(type, channel);
        });

        mMasterUserCallback = new RemonConference.RemonConferenceCallbacks();
        return mMasterUserCallback;
    }

    /**
     * Requires create() to have filled slot 0; otherwise it throws RemonException with code 4100.
     * The room name is kept for fetchChannels, which runs once the master's channel is created.
     */
    @NotNull RemonConference.RemonConferenceViewer join(@NotNull String room) throws RemonException {
        RemonSlotItem slot = get(0);

        if (slot.client == null) {
            Log.e(TAG, "master local user has not created");
            throw new RemonException(RemonError.initError, 4100, "Local master channel is not created");
        }

        mRemonRoomName = room;
        slot.client.create(mRemonRoomName);
        return this;
    }

    /**
     * Returns the same viewer callback object on repeated calls until the last participant closes
     * and resets it, after which a new one is made.
     */
    @Override
    public RemonConference.RemonConferenceViewerCallback on(RemonConference.OnUserJoinedCallback callback) {
        mUserJoinedCallback = callback;
        if (mJoinedUserCallback == null) mJoinedUserCallback = new RemonConference.RemonConferenceViewerCallback();
        return mJoinedUserCallback;
    }

    private void setMasterChannelName(String name) {
        mConferenceArray.get(0).name = name;
    }

    /**
     * Counts slots holding a client, the master included.
     */
    int count() {
        int count = 0;
        for (RemonSlotItem slot : mConferenceArray) {
            if (slot.client != null)
                ++count;
        }
        return count;
    }

    RemonSlotItem get(int index) {
        if (index > mConferenceArray.size())
            return null;

        return mConferenceArray.get(index);
    }

    /**
     * Returns -1 when no slot carries the name.
     */
    private int getIndex(String name) {
        synchronized (mLocker) {
            int index = 0;

            for (RemonSlotItem slot : mConferenceArray) {
                if (name.equals(slot.name))
                    return index;

                index++;
            }
        }

        return -1;
    }

    // -2 if the name already has a slot, -1 if all slots are taken
    private int getAvailableIndex(String name) {
        // Example: slots 0 and 1 filled and slot 2 empty gives 2. count equals the index of the
        // first slot missing a name or client.
        synchronized (mLocker) {
            for (RemonSlotItem slot : mConferenceArray) {
                if (name.equals(slot.name))
                    return -2;
            }

            int count = 0;
            for (RemonSlotItem slot : mConferenceArray) {
                if ((slot.name != null) && (slot.client != null))
                    count++;
                else
                    return count;
            }
        }

        return -1;
    }

    private void set(int index, String name, RemonParticipant client) {
        if (index > mConferenceArray.size())
            return;

        synchronized (mLocker) {
            mConferenceArray.get(index).name = name;
            mConferenceArray.get(index).client = client;
        }
    }

    private void remove(int index) {
        if (index > mConferenceArray.size())
            return;

        synchronized (mLocker) {
            Logger.d(TAG, "remove index=" + index);
            mConferenceArray.get(index).name = null;
            mConferenceArray.get(index).client = null;
        }
    }

    /**
     * The room name is cleared after close() is called on each slot holding a client.
     */
    void closeAll() {
        for (RemonSlotItem slot : mConferenceArray) {
            if (slot.client != null)
                slot.client.close();
        }

        mRemonRoomName = null;
    }

    /**
     * Every channel returned for the room is treated as a "join" event; failures are only logged.
     */
    private void fetchChannels() {
        RemonParticipant client = get(0).client;
        if (client == null)
            return;

        client.fetchChannels(mRemonRoomName,
                rooms -> {
                    for (Room room : rooms) {
                        mHandler.post(() -> {
                            Log.d(TAG, "fetched channel id=" + room.getId());
                            conferenceController("join", room.getId());
                        });
                    }
                },
                (String msg) -> {
                    Log.d(TAG, "fetchChannels=" + msg);
                });
    }

    /**
     * Handles only "join" and "leave"; any other event is ignored.
     */
    private void conferenceController(String event, String channelName) {
        if (event.equals("leave")) {
            int leaveIndex = getIndex(channelName);
            Logger.d(TAG, "leave index=" + leaveIndex);
            // Index 0 is excluded, so a "leave" never closes the master.
            if (leaveIndex > 0) {
                RemonSlotItem slot = get(leaveIndex);
                if (slot.client != null) {
                    // A client that is still open is closed and its onClose handler clears the
                    // slot; a client already closed is cleared here directly.
                    if (slot.client.getRemonState() != RemonState.CLOSE)
                        slot.client.close();
                    else
                        remove(leaveIndex);
                }
            }
        }
        else if(event.equals("join")) {
            RemonParticipant client = get(0).client;
            if (client == null) {
                Logger.d(TAG, "master peer connection is not available");
                return;
            }

            int availableIndex = getAvailableIndex(channelName);
            Logger.d(TAG, "available index=" + availableIndex);
            // Skips a channel that already has a slot (-2), a full table (-1), and 0, which only
            // comes back when the master slot is empty.
            if (availableIndex <= 0)
                return;

            RemonParticipant joinedClient = new RemonParticipant();

            // The new participant reuses the master's endpoints, service id, key, token and video
            // codec so it connects to the same service.
            joinedClient.config.restHost = client.getRestUrl();
            joinedClient.config.socketUrl = client.getWssUrl();
            joinedClient.config.logUrl = client.getLogUrl();
            joinedClient.config.serviceId = client.getServiceId();
            joinedClient.config.key = client.getKey();
            joinedClient.config.serviceToken = client.getServiceToken();
            joinedClient.config.videoCodec = client.getVideoCodec();

            // The app gets the participant and its slot index before initRemon and join run.
            if (mUserJoinedCallback != null)
                mUserJoinedCallback.onUserJoined(channelName, availableIndex, joinedClient);
            else
                Logger.d(TAG, "user joined callback is null");

            // Copied into a final local so the handlers below can capture the slot index.
            final int index = availableIndex;

            joinedClient.initRemon(RemonClientData.RemonType.RemonRoom,null);

            joinedClient.onJoin(() -> {
                Logger.d(TAG, "participant " + index + " onJoin");
                if (mJoinedUserCallback != null && mJoinedUserCallback.joinCallback != null)
                    mJoinedUserCallback.joinCallback.onJoin();
            });

            joinedClient.onClose(() -> {
                Logger.d(TAG, "participant " + index + " onClose");

                remove(index);

                if (mJoinedUserCallback != null && mJoinedUserCallback.closeCallback != null)
                    mJoinedUserCallback.closeCallback.onClose();

                // The viewer callbacks are dropped only when no slot, master included, still holds
                // a client.
                if (count() == 0)
                    mJoinedUserCallback = null;
            });

            joinedClient.onError(error -> {
                Logger.d(TAG, "participant " + index + " onError:" + error.getDescription());
                if (mJoinedUserCallback != null && mJoinedUserCallback.errorCallback != null)
                    mJoinedUserCallback.errorCallback.onError(error);
            });

            set(index, channelName, joinedClient);
            // The slot is filled before joining, so a repeated "join" for this channel finds the
            // name and returns -2.
            joinedClient.join(channelName);
        }
    }
}
