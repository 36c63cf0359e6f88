/*
 * Creates Remon instances on the main looper, holds them in a synchronized list and forwards room,
 * media and messaging calls to the instance at index 0. Creation is refused once the list holds
 * more than one instance, and that refusal reaches the observer as an initError RemonException.
 * getState returns null on an empty list, while the other forwarders call get(0) and throw
 * IndexOutOfBoundsException before anything is created or after a close. close and softClose both
 * empty the list and differ only in which Remon shutdown method they call on each entry.
 */
package com.draroria.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RemonSingleFactory {

    /**
     * Index 0 is the instance every forwarding method uses; only close and softClose remove
     * entries.
     */
    List<Remon> remonList;

    public RemonSingleFactory() {
        remonList = Collections.synchronizedList(new ArrayList<Remon>());
    }

    private Remon createRemon(final Context ctx, final Config config) throws RemonException{
        // The guard is size > 1, so with zero or one entry a new instance is added; at size 2 it
        // returns null.
        if (remonList.size() > 1) return null;
        Remon remon = new Remon(ctx, config);
        remonList.add(remon);
        return remon;
    }

    /**
     * Creation runs later on the main thread. A RemonException raised there goes to the observer's
     * onError, not to this caller, and init is skipped.
     */
    public void createRemon(final Context ctx, final Config config, final RemonObserver observer)
            throws RemonException {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Remon r = null;
                try {
                    r = RemonSingleFactory.this.createRemon(ctx, config);
                    // Turning the guard's null into an exception sends the refusal down the same
                    // onError path as a constructor failure.
                    if(r == null) throw new RemonException(RemonErrorCode.initError, "Can't make remon object");
                } catch (RemonException e) {
                    e.printStackTrace();
                    if (observer != null) observer.onError(e);
                }
                if (r != null) {
                    // Reached only when creation succeeded, because r stays null after either kind
                    // of failure.
                    r.init(observer);
                }
            }
        });
    }

    public RemonState getState() {
        // The only accessor here that tolerates an empty list instead of throwing.
        if(remonList.size() < 1) return null;
        return remonList.get(0).getRemonContext().getState();
    }

    public RemonContext getRemonContext() {
        return remonList.get(0).getRemonContext();
    }

    public void getRemon() {
        remonList.get(0);
    }

    public void connectChannel(String channelId) {
        Remon r =  remonList.get(0);
        r.connectChannel(channelId);
    }

    public void createChannel(String channelId) {
        Remon r =  remonList.get(0);
        r.createRoom(channelId);
    }

    public void createChannel() {
        Remon r =  remonList.get(0);
        // With no id given, the room is created under the fixed name "noname".
        r.createRoom("noname");
    }

    public void viewChannel(String channelId) {
        Remon r =  remonList.get(0);
        r.joinRoom(channelId);
    }

    public void showLocalVideo () {
        remonList.get(0).showLocalvideo();
    }

    public void enableLocalVideo (boolean enable) {
        remonList.get(0).setLocalVideoEnabled(enable);
    }

    public void enableRemoteVideo (boolean enable) {
        remonList.get(0).setRemoteVideoEnabled(enable);
    }

    public void searchChannels(String tag) {
        remonList.get(0).searchChannels(tag);
    }

    public void sendMessage(String msg) {
        remonList.get(0).sendMessage(msg);
    }

    public void sendMessage(String lableName, String msg) {
        remonList.get(0).sendMessage(lableName, msg);
    }

    public void setMicMute (boolean isEnabled) {
        remonList.get(0).setMicMute(isEnabled);
    }

    public void switchCamera() {
        remonList.get(0).switchCamera();
    }

    public String getRoomId() {
        // Reads the id of the channel held by the first instance's context.
        return remonList.get(0).getRemonContext().getChannel().getId();
    }

    /**
     * 리스트의 모든 Remon을 close하고 리스트에서 제거
     */
    public void close() {
        if (remonList.size() == 0) return;
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                r.close();
                // The iterator's own remove keeps the walk valid while the list shrinks.
                i.remove();
            }
        }
    }

    /**
     * Same walk as close, but each entry gets softClose before it is removed.
     */
    public void softClose() {
        if (remonList.size() == 0) return;
        synchronized (remonList){
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()){
                Remon r = i.next();
                r.softClose();
                i.remove();
            }
        }
    }
}
