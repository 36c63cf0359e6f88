/*
 * Keeps a list of the Remon instances it creates and forwards most calls to the first one in that
 * list. The synchronous createRemon builds and registers an instance. The overload with an
 * observer posts that same work, plus init, to the main looper. The close variants close or
 * soft-close entries and remove them from the list. The list is a synchronized wrapper, and the
 * loops that walk it also hold its lock.
 */
package com.draroria.sdk.deprecation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draroria.sdk.Config;
import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Factory class for Remon SDK
 */

@Deprecated
public class RemonFactory {
    /**
     * Shared by every method, and index 0 is the instance the forwarding methods use.
     * ArrayList.get throws IndexOutOfBoundsException on an empty list, so calling any of them
     * before a createRemon has added an instance fails that way.
     */
    List<Remon> remonList = Collections.synchronizedList(new ArrayList<Remon>());;

    public Remon createRemon(final Context ctx, final Config config) throws RemonException {
        // The instance is added only after the constructor returns, so a RemonException from
        // construction leaves the list unchanged.
        Remon remon = new Remon(ctx, config);
        remonList.add(remon);
        return remon;
    }

    /**
     * Returns at once. Construction and init run later on the main looper. A construction failure
     * is printed and goes to the observer's onError, and init is skipped.
     */
    public void createRemon(final Context ctx, final Config config, final RemonObserver observer) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Remon r = null;
                try {
                    // The instance is already in the list before init runs below, so the
                    // forwarding methods can reach it while it is still uninitialised.
                    r = createRemon(ctx, config);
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

    public void getRemon() {
        Remon r = remonList.get(0);
        return;
    }

    public void connectChannel(String id) {
        Remon r = remonList.get(0);
        try {
            // A RemonException from the channel connect is printed and swallowed, so the caller
            // gets no return value or exception that signals the failure.
            r.connectChannel(id);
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

    public void close() {
        // This size check runs outside the lock and only serves as an early return when nothing
        // was created.
        if(remonList.size() == 0) {
            return;
        }
        // Walking a Collections.synchronizedList needs the list's own monitor. Removing through
        // i.remove() keeps the iterator valid while every entry is closed and dropped.
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                r.close();
                i.remove();
            }
        }
    }

    public void closeFirst() {
        if(remonList.size() == 0) {
            return;
        }
        synchronized (remonList) {
            // Closes and drops only the oldest entry, which is the one the forwarding methods were
            // using, so the next entry becomes their target.
            remonList.get(0).close();
            remonList.remove(0);
        }
    }


    public void close(Remon remon) {
        if(remonList.size() == 0) {
            return;
        }
        // A single matching entry gets a full close, while a match found in a longer list gets
        // softClose. For example, with list [a] and remon a, a.close() runs and the list becomes
        // empty. With list [a, b] and remon b, b.softClose() runs and the list becomes [a].
        if(remonList.size() == 1 && remonList.get(0).equals(remon)) {
            remon.close();
            remonList.remove(remon);
            return;
        }
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                if (r.equals(remon)) {
                    r.softClose();
                    // The entry is removed through the list rather than the iterator, so the loop
                    // must break at once and never call i.next() again on the modified list.
                    remonList.remove(r);
                    break;
                }
            }
        }
    }


}
