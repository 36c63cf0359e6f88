/*
 * Drives the deprecated RemonFactory and RemonSingleFactory, and Remon itself, with Rec as the
 * app's observer. single builds a single factory, waits for its onInit and keeps it for closing.
 * Rec stores each callback's value in a volatile field or a copy-on-write list, because callbacks
 * come from other threads while the test polls. The tests cover a cast and a call spanning two
 * factories, channel search, which sessions RemonFactory closes, the single factory's instance
 * limit, and refusals for bad settings or closed sessions.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.deprecation.RemonFactory;
import com.draroria.sdk.deprecation.RemonSingleFactory;
import com.draroria.sdk.stat.RemonStatReport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The old factories (deprecation/) and Remon itself, driven with an app's own RemonObserver against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryTest {
    private final List<RemonSingleFactory> singles = new ArrayList<>();
    /**
     * Remon objects built directly rather than through a factory, so closeAll can close them too.
     */
    private final List<Remon> remons = new ArrayList<>();

    @After
    public void closeAll() {
        singles.forEach(RemonSingleFactory::close);
        remons.forEach(Remon::close);
        TestSupport.await("closes run", () -> true);
    }

    @Test
    public void aCastCreatedThroughOneFactoryIsWatchedThroughAnotherUntilSoftClose() throws RemonException {
        Rec caster = new Rec();
        RemonSingleFactory cast = single(caster);
        cast.createChannel("cast-" + UUID.randomUUID());
        // viewChannel needs the cast's channel id, and only onCreateChannel supplies it.
        TestSupport.await("onCreateChannel", () -> caster.created != null);
        Rec viewer = new Rec();
        RemonSingleFactory view = single(viewer);

        view.viewChannel(caster.created.getId());
        TestSupport.await("both COMPLETE and the remote stream", () -> cast.getState() == RemonState.COMPLETE
                && view.getState() == RemonState.COMPLETE && viewer.remoteStreams.size() == 1);
        // softClose ends the cast. The viewer's onDisconnectChannel then receives the cast's
        // channel id, and the caster factory stops reporting a state.
        cast.softClose();

        TestSupport.await("viewer told", () -> viewer.disconnected.contains(caster.created.getId()));
        // The side that closed reports null, not CLOSE.
        assertNull(cast.getState());
    }

    @Test
    public void twoFactoriesConnectingOneIdHoldACallTradeAMessageAndCloseIt() throws RemonException {
        String id = "call-" + UUID.randomUUID();
        Rec first = new Rec();
        Rec second = new Rec();
        RemonSingleFactory a = single(first);
        RemonSingleFactory b = single(second);

        a.connectChannel(id);
        // A set created means the channel exists, so b's connect joins it instead of making
        // another.
        TestSupport.await("first waits", () -> first.created != null);
        b.connectChannel(id);
        TestSupport.await("both COMPLETE", () ->
                a.getState() == RemonState.COMPLETE && b.getState() == RemonState.COMPLETE);
        // The second end joined the channel the first one made.
        assertEquals(id, second.connected.getId());
        // created stays null on the second end: connectChannel makes the channel for the first end
        // and joins it for the second.
        assertNull(second.created);
        a.sendMessage("hello");
        TestSupport.await("onMessage", () -> second.messages.contains("hello"));
        a.close();

        TestSupport.await("onDisconnectChannel", () -> second.disconnected.contains(id));
        // The peer that was closed keeps a CLOSE state, while a, which called close, reports null.
        assertEquals(RemonState.CLOSE, b.getState());
        assertNull(a.getState());
    }

    @Test
    public void searchChannelsFindsALiveChannelByName() throws RemonException {
        String name = "found-" + UUID.randomUUID();
        Rec caster = new Rec();
        RemonSingleFactory cast = single(caster);
        cast.createChannel(name);
        TestSupport.await("onCreateChannel", () -> caster.created != null);

        // The name is unique, so exactly one channel must match.
        cast.searchChannels(name);

        TestSupport.await("onSearchChannels", () -> caster.found != null);
        assertEquals(1, caster.found.size());
        assertEquals(caster.created.getId(), caster.found.get(0).getId());
    }

    @Test
    public void aFactoryClosesItsFirstAndAnyListedSessionLeavingTheRest() throws RemonException {
        RemonFactory factory = new RemonFactory();
        Remon[] r = new Remon[3];
        Rec[] recs = new Rec[3];
        for (int i = 0; i < 3; i++) {
            Config config = TestSupport.config();
            // Three sessions from one factory, each with its own config and its own Rec.
            r[i] = factory.createRemon(config.getContext(), config);
            recs[i] = new Rec();
            r[i].init(recs[i]);
        }
        TestSupport.await("all onInit", () -> recs[0].token != null && recs[1].token != null && recs[2].token != null);

        // closeFirst shuts r[0], the earliest made, and close(r[2]) shuts that one directly. r[1]
        // must stay untouched in INIT.
        factory.closeFirst();
        factory.close(r[2]);
        TestSupport.await("two closed", () -> r[0].getRemonContext() == null && r[2].getRemonContext() == null);
        assertEquals(RemonState.INIT, r[1].getRemonContext().getState());
        factory.close(r[1]);
        TestSupport.await("last closed", () -> r[1].getRemonContext() == null);
    }

    @Test
    public void aSingleFactoryRefusesAThirdInstanceThroughOnError() throws RemonException {
        // single made the factory's first instance and second is its next one. third is expected
        // to be refused through onError with initError and never get onInit.
        RemonSingleFactory factory = single(new Rec());
        Config config = TestSupport.config();
        Rec second = new Rec();
        Rec third = new Rec();
        factory.createRemon(config.getContext(), config, second);
        factory.createRemon(config.getContext(), config, third);

        TestSupport.await("third refused", () -> second.token != null && !third.errors.isEmpty());
        assertEquals(RemonErrorCode.initError, third.errors.get(0).getRemonCode());
        assertNull(third.token);
    }

    @Test
    public void aBadKeyOrServiceIdReachesOnErrorInsteadOfAThrow() throws RemonException {
        Rec factoryRec = new Rec();
        Config badKey = TestSupport.config();
        // A one-character key. Through RemonFactory the 4101 error arrives later, on onError, so
        // the test waits for it.
        badKey.setKey("k");
        new RemonFactory().createRemon(badKey.getContext(), badKey, factoryRec);
        Rec remonRec = new Rec();
        Config longId = TestSupport.config();
        // A service id of 101 's' characters.
        longId.setServiceId(new String(new char[101]).replace('\0', 's'));

        remons.add(new Remon(longId.getContext(), longId, remonRec));
        Rec noContext = new Rec();
        // A null context is refused with 4100 as well.
        new Remon(null, TestSupport.config(), noContext);

        // The direct constructors have already reported by the time they return, so their errors
        // are read without waiting, unlike the factory's.
        assertEquals(4100, remonRec.errors.get(0).getErrorCode());
        assertEquals(4100, noContext.errors.get(0).getErrorCode());
        TestSupport.await("factory onError", () -> !factoryRec.errors.isEmpty());
        assertEquals(4101, factoryRec.errors.get(0).getErrorCode());
        assertNull(factoryRec.token);
    }

    @Test
    public void remonRefusesATooLongIdAndAnyCallOnceClosed() throws RemonException {
        Rec rec = new Rec();
        Config config = TestSupport.config();
        Remon remon = new Remon(config.getContext(), config, rec);
        remons.add(remon);
        TestSupport.await("onInit", () -> rec.token != null);

        // A 101-character id is refused with 4111 while the session is open.
        assertEquals(4111, refusal(() -> remon.connectChannel(new String(new char[101]).replace('\0', 'c'))));
        remon.close();
        TestSupport.await("closed", () -> remon.getRemonContext() == null);
        assertEquals(4102, refusal(() -> remon.createRoom("late")));
    }

    /**
     * Like Runnable, but allowed to throw the checked RemonException, which a Runnable lambda
     * cannot.
     */
    private interface Call {
        void run() throws RemonException;
    }

    /**
     * Returns the code of the RemonException the call throws; a call that completes fails the test
     * with an AssertionError.
     */
    private static int refusal(Call call) {
        try {
            call.run();
        } catch (RemonException e) {
            return e.getErrorCode();
        }
        throw new AssertionError("no RemonException");
    }

    private RemonSingleFactory single(Rec rec) throws RemonException {
        RemonSingleFactory factory = new RemonSingleFactory();
        singles.add(factory);
        Config config = TestSupport.config();
        factory.createRemon(config.getContext(), config, rec);
        // Returns only after onInit has given the token, so every factory a test receives is
        // initialised.
        TestSupport.await("onInit", () -> rec.token != null);
        return factory;
    }

    /** An app's observer that keeps what it was told. Callbacks come from several threads. */
    static class Rec implements RemonObserver {
        /**
         * Volatile because callbacks write these fields on other threads while the test thread
         * polls them.
         */
        volatile String token;
        volatile Channel created;
        volatile Channel connected;
        volatile List<Channel> found;
        final List<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<String> disconnected = new CopyOnWriteArrayList<>();
        final List<RemonException> errors = new CopyOnWriteArrayList<>();

        /**
         * onInit delivers the token that single and the tests wait on.
         */
        @Override public void onInit(String client) { token = client; }
        @Override public void onConnectChannel(Channel channel) { connected = channel; }
        @Override public void onCreateChannel(Channel channel) { created = channel; }
        @Override public void onAddLocalStream(MediaStream stream) { }
        @Override public void onAddRemoteStream(MediaStream stream) { remoteStreams.add(stream); }
        @Override public void onStateChange(RemonState state) { }
        @Override public void onMessage(String chid, String msg) { }
        @Override public void onSearchChannels(List<Channel> channels) { found = channels; }
        @Override public void onSearchRooms(List<Room> rooms) { }
        @Override public void onDisconnectChannel(String clientId) { disconnected.add(clientId); }
        @Override public void onClose(CloseType closeType) { }
        @Override public void onError(RemonException error) { errors.add(error); }
        @Override public void onStatReport(RemonStatReport report) { }
        @Override public void onMessage(String msg) { messages.add(msg); }
        @Override public void onCameraSwitchDone(boolean isFrontCamera) { }
        @Override public void onRoomEvent(String eventType, String channelId) { }
        @Override public void onChannelEvent(String eventType, String sharedChannelId, String linkedChannelId) { }
    }
}
