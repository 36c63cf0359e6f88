/*
 * A factory in which every instance operation, from state and channel queries to room creation or
 * joining, media toggles, mic and camera control and messaging, goes to the first Remon in a
 * synchronized list. Public creation is asynchronous: construction and init are posted to the main
 * looper, and failures reach the observer's onError. close fully closes every entry, and softClose
 * soft-closes them, and both leave the list empty. The iteration in both runs under the list's
 * lock.
 */
package com.draroria.sdk.deprecation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draroria.sdk.Config;
import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;
import com.draroria.sdk.RemonState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class RemonSingleFactory {
    /**
     * Index 0 is the instance all forwarding methods use. Those that call get(0) throw
     * IndexOutOfBoundsException while the list is empty.
     */
    List<Remon> remonList = Collections.synchronizedList(new ArrayList<Remon>());;

    private Remon createRemon(final Context ctx, final Config config) throws RemonException {
        // Refuses only once more than one instance exists. For example, size 0 adds a first
        // instance and size 1 adds a second, but size 2 returns null.
        if(remonList.size() > 1) {
            return null;
        }
        Remon remon = new Remon(ctx, config);
        remonList.add(remon);
        return remon;
    }

    /**
     * Although RemonException is declared, every failure happens later inside the posted runnable.
     * There it is caught, printed and passed to the observer's onError, and init is skipped.
     */
    public void createRemon(final Context ctx, final Config config, final RemonObserver observer) throws RemonException {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Remon r = null;
                try {
                    r = createRemon(ctx, config);
                    // Turns the refusal into a RemonException with initError, so it follows the
                    // same path as a construction failure: it is printed, passed to onError, and
                    // init is skipped.
                    if(r == null) {
                        throw new RemonException(RemonErrorCode.initError, "Can't make remon object");
                    }
                } catch (RemonException e) {
                    e.printStackTrace();
                    if (observer != null) observer.onError(e);
                }
                if (r != null) {
                    r.init(observer);
                }
            }
        });
    }

    public RemonState getState() {
        // Unlike the other accessors, an empty list yields null here instead of an exception.
        if(remonList.size() < 1) {
            return null;
        }
        return remonList.get(0).getRemonContext().getState();
    }

    public RemonContext getRemonContext() {
        return remonList.get(0).getRemonContext();
    }

    public void getRemon() {
        Remon r = remonList.get(0);
        return;
    }

    public void connectChannel(String id) {
        Remon r = remonList.get(0);
        try {
            r.connectChannel(id);
        } catch (RemonException e) {
            e.printStackTrace();
        }
    }

    public void createChannel(String name) {
        Remon r = remonList.get(0);
        try {
            // A channel here is created as a room. A RemonException is printed and not passed on
            // to the caller.
            r.createRoom(name);
        } catch (RemonException e) {
            e.printStackTrace();
        }
    }

    public void createChannel() {
        Remon r = remonList.get(0);
        try {
            // The no-argument overload always uses the fixed room name "noname".
            r.createRoom("noname");
        } catch (RemonException e) {
            e.printStackTrace();
        }
    }

    public void viewChannel(String meta) {
        Remon r = remonList.get(0);
        try {
            // Viewing a channel joins the room named by meta. Failures are only printed.
            r.joinRoom(meta);
        } catch (RemonException e) {
            e.printStackTrace();
        }
    }

    public void showLocalVideo() {
        remonList.get(0).showLocalvideo();
    }

    public void enableLocalVideo(boolean enable) {
        remonList.get(0).setLocalVideoEnabled(enable);
    }

    public void enableRemoteVideo(boolean enable) {
        remonList.get(0).setRemoteVideoEnabled(enable);
    }

    public void searchChannels(String serviceId) {
        remonList.get(0).searchChannels(serviceId);
    }

    public void sendMessage(String msg) {
        remonList.get(0).sendMessage(msg);
    }

    public void sendMessage(String key, String msg) {
        remonList.get(0).sendMessage(key, msg);
    }

    public void setMicMute(boolean enable) {
        remonList.get(0).setMicMute(enable);
    }

    public void switchCamera() {
        remonList.get(0).switchCamera();
    }

    public String getRoomId() {
        // Reads the id through the first instance's context and its current channel, so it depends
        // on that context already holding a channel.
        return remonList.get(0).getRemonContext().getChannel().getId();
    }

    public void close() {
        if(remonList.size() == 0) {
            return;
        }
        // Iterating a synchronized list needs its monitor, and i.remove() drops each entry after
        // its full close.
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                r.close();
                i.remove();
            }
        }
    }

    public void softClose() {
        if(remonList.size() == 0) {
            return;
        }
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                // Same walk as close, but each entry is soft-closed before removal. The list is
                // empty afterwards either way.
                r.softClose();
                i.remove();
            }
        }
    }



}
