/*
 * Keeps every Remon it builds in a synchronized list and forwards channel, video and messaging
 * calls to the instance at index 0, the earliest one still held. Instances are made either
 * directly or through a post to the main looper, which also runs init with the observer. Each
 * close method takes instances out of the list as it shuts them down. The forwarding methods need
 * at least one instance, since get(0) on an empty list throws IndexOutOfBoundsException.
 */
package com.draroria.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Remon 객체를 1:n 으로 제작하는 팩토리
 */
@Deprecated
public class RemonFactory {

    /**
     * Shared list of live instances; index 0 is the target of every forwarding call, and only the
     * close methods remove entries.
     */
    List<Remon> remonList;

    public RemonFactory() {
        // The synchronized wrapper makes each add, get and remove atomic across threads, but
        // walking the list still needs a synchronized block on it, as the close methods do.
        remonList = Collections.synchronizedList(new ArrayList<Remon>());
    }

    public Remon createRemon(final Context ctx, final Config config) throws RemonException{
        // The instance is returned without init; the posted overload calls init itself, while
        // direct callers must do so.
        Remon remon = new Remon(ctx, config);
        remonList.add(remon);
        return remon;
    }

    /**
     * Creation and init are posted to the main looper, so this returns before the Remon exists. A
     * RemonException raised there goes to the observer's onError, and init is skipped.
     */
    public void createRemon(final Context ctx, final Config config, final RemonObserver observer) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Remon r = null;
                try {
                    r = RemonFactory.this.createRemon(ctx, config);
                }catch (RemonException e) {
                    e.printStackTrace();
                    if (observer != null) observer.onError(e);
                }
                // r stays null when the constructor threw, so init runs only after a successful
                // creation.
                if (r != null) {
                    r.init(observer);
                }
            }
        });
    }

    public void getRemon() {
        remonList.get(0);
    }

    public void connectChannel(String channelId) {
        Remon r =  remonList.get(0);
        r.connectChannel(channelId);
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

    /**
     * 리스트의 모든 Remon을 close하고 리스트에서 제거
     */
    public void close() {
        // This size check runs outside the lock, so an empty list returns early without
        // synchronizing.
        if (remonList.size() == 0) return;
        synchronized (remonList) {
            Iterator<Remon> i = remonList.iterator();
            while (i.hasNext()) {
                Remon r = i.next();
                r.close();
                // Removing through the iterator keeps the walk valid while entries leave the list.
                i.remove();
            }
        }
    }

    public void closeFirst() {
        if (remonList.size() == 0) return;
        synchronized (remonList){
            remonList.get(0).close();
            remonList.remove(0);
        }
    }

    public void close(Remon remon) {
        if (remonList.size() == 0) return;
        // A lone matching instance gets a full close; in any other case the match gets softClose
        // instead. Example: with two instances, passing the second calls softClose on it and
        // leaves a list of size 1.
        if (remonList.size() == 1 && remonList.get(0).equals(remon)) {
            remon.close();
            remonList.remove(remon);
        }
        else {
            synchronized (remonList){
                Iterator<Remon> i = remonList.iterator();
                while (i.hasNext()) {
                    Remon r = i.next();
                    if(r.equals(remon)) {
                        r.softClose();
                        remonList.remove(r);
                        // Returning right after the removal means the iterator is never advanced
                        // over the changed list.
                        return;
                    }
                }
            }
        }
    }

}
