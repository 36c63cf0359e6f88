/*
 * Drives RemonCast and RemonCall through their builders the way an app would. Each callback is
 * logged as a short string in a thread-safe list that the test waits on and then compares. cast
 * and call build clients that write to a given log, and liveCast also creates the cast and waits
 * for its first entry. remoteStreams wraps a session's observer so remote streams are captured
 * too. Callbacks can arrive in either order, so most checks compare sets, and every client built
 * is kept in opened and closed after each test.
 */
package com.draroria.sdk;

import static com.draroria.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draroria.sdk.data.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Casts and calls as an app runs them against the stand-in server: jobs 1 to 5. */
@RunWith(RobolectricTestRunner.class)
public class CastAndCallTest {
    /**
     * A plain list is enough: only the test thread adds to it, through cast and call.
     */
    private final List<RemonClient> opened = new ArrayList<>();

    @After
    public void closeAll() {
        TestSupport.closeAll(opened);
    }

    @Test
    public void casterGetsItsIdAndCompletesAlone() {
        // Copy-on-write because callbacks may append from other threads while the wait condition
        // reads the size.
        List<String> caster = new CopyOnWriteArrayList<>();
        String id = liveCast(caster, "cast-" + UUID.randomUUID()).getId();

        // Two entries means create and complete; the caster completes with no viewer present.
        await("caster complete", () -> caster.size() == 2);
        // onCreate takes two posts to the main thread, onComplete one: either may run first here.
        assertEquals(Set.of("create " + id, "complete"), Set.copyOf(caster));
    }

    @Test
    public void twoViewersJoinCompleteAndEachMediaManagerHoldsTheCastersStream() {
        // The caster's own log is thrown away; only its id is needed here.
        String id = liveCast(new CopyOnWriteArrayList<>(), "cast-" + UUID.randomUUID()).getId();
        List<String> firstLog = new CopyOnWriteArrayList<>();
        List<String> secondLog = new CopyOnWriteArrayList<>();
        RemonCast first = cast(firstLog);
        RemonCast second = cast(secondLog);
        // Installed before join, so the proxy sees the very first onAddRemoteStream.
        List<MediaStream> firstStreams = remoteStreams(first);
        List<MediaStream> secondStreams = remoteStreams(second);

        first.join(id);
        await("first viewer complete", () -> firstLog.size() == 2 && !firstStreams.isEmpty());
        // The second viewer joins only after the first has completed, so the two joins never
        // overlap.
        second.join(id);

        await("second viewer complete", () -> secondLog.size() == 2 && !secondStreams.isEmpty());
        // onJoin takes two posts to the main thread, onComplete one from the peer connection's
        // thread: the test's paused looper may run them in either order.
        assertEquals(Set.of("join", "complete"), Set.copyOf(firstLog));
        assertEquals(Set.of("join", "complete"), Set.copyOf(secondLog));
        // Only the first viewer's session state is checked; its log already shows both callbacks
        // ran.
        assertEquals(RemonState.COMPLETE, first.getRemon().getRemonContext().getState());
        // Each viewer gets its own stream object, and each must carry exactly one audio track and
        // one video track.
        for (MediaStream stream : List.of(firstStreams.get(0), secondStreams.get(0))) {
            assertEquals(1, stream.audioTracks.size());
            assertEquals(1, stream.videoTracks.size());
        }
        // The media manager keeps the stream's tracks: turning remote video off reaches this track.
        first.setRemoteVideoEnabled(false);
        await("remote video off", () -> !firstStreams.get(0).videoTracks.get(0).enabled());
    }

    @Test
    public void twoCallersCompleteAndOneClosingClosesTheOtherAsOther() {
        String id = "call-" + UUID.randomUUID();
        List<String> aLog = new CopyOnWriteArrayList<>();
        List<String> bLog = new CopyOnWriteArrayList<>();
        RemonCall a = call(aLog);
        a.connect(id);
        // B connects only after A's onConnect, so A has made the channel and B joins it.
        await("first caller connected", () -> aLog.contains("connect " + id));

        call(bLog).connect(id);

        // bLog.size() == 2 means B saw both connect and complete; the next line checks which two.
        await("both complete", () -> aLog.contains("complete") && bLog.size() == 2);
        // As for a viewer's onJoin, onConnect and onComplete may run in either order here.
        assertEquals(Set.of("connect " + id, "complete"), Set.copyOf(bLog));
        a.close();
        // The close reason depends on the side: the caller of close gets MINE, its peer gets
        // OTHER.
        await("other side closed", () -> bLog.contains("close OTHER"));
        assertTrue(aLog.contains("close MINE"));
    }

    @Test
    public void fetchListsTheLiveCastsAndCalls() {
        String name = "cast-" + UUID.randomUUID();
        RemonCast caster = liveCast(new CopyOnWriteArrayList<>(), name);
        String callId = "call-" + UUID.randomUUID();
        List<String> callLog = new CopyOnWriteArrayList<>();
        RemonCall call = call(callLog);
        call.connect(callId);
        await("call open", () -> callLog.contains("connect " + callId));

        AtomicReference<List<Room>> casts = new AtomicReference<>();
        AtomicReference<List<Room>> calls = new AtomicReference<>();
        // Each list callback stores what it receives, and the wait polls until both references are
        // set.
        caster.onFetch(casts::set);
        call.onFetch(calls::set);
        caster.fetchCasts();
        call.fetchCalls();

        await("both lists", () -> casts.get() != null && calls.get() != null);
        assertTrue(casts.get().stream().anyMatch(r -> r.getId().equals(caster.getId()) && r.getName().equals(name)));
        // Casts and calls are listed separately, so the call's id must not appear among the casts.
        assertFalse(casts.get().stream().anyMatch(r -> r.getId().equals(callId)));
        assertTrue(calls.get().stream().anyMatch(r -> r.getId().equals(callId)));
    }

    @Test
    public void messagesReachThePeerOfACallAndOfACastAndAClosedSessionDropsThem() {
        String callId = "call-" + UUID.randomUUID();
        List<String> aLog = new CopyOnWriteArrayList<>();
        List<String> bLog = new CopyOnWriteArrayList<>();
        RemonCall a = call(aLog);
        a.connect(callId);
        await("first caller connected", () -> aLog.contains("connect " + callId));
        RemonCall b = call(bLog);
        b.connect(callId);
        await("second caller connected", () -> bLog.contains("connect " + callId));
        List<String> casterLog = new CopyOnWriteArrayList<>();
        String castId = liveCast(casterLog, "cast-" + UUID.randomUUID()).getId();
        List<String> viewerLog = new CopyOnWriteArrayList<>();
        RemonCast viewer = cast(viewerLog);
        viewer.join(castId);
        await("viewer joined", () -> viewerLog.contains("join"));

        // Messages go in both directions: from the call's second party to the first, and from the
        // viewer to the caster.
        b.sendMessage("hello call");
        viewer.sendMessage("hello cast");

        await("call message", () -> aLog.contains("message hello call"));
        // The caster's message callback also takes a code, and the test expects 200 ahead of the
        // text.
        await("cast message", () -> casterLog.contains("message 200 hello cast"));
        // Once closed, RemonClient finds no session and drops the message instead of failing.
        viewer.close();
        // A null context marks the session as fully closed. The late send below passes as long as
        // it does not throw.
        await("viewer closed", () -> viewer.getRemon().getRemonContext() == null);
        viewer.sendMessage("late");
    }

    @Test
    public void castCreatedWithoutANameIsListedAsNoname() {
        // create accepts a null name, and the listing then shows the name noname.
        RemonCast caster = liveCast(new CopyOnWriteArrayList<>(), null);
        AtomicReference<List<Room>> casts = new AtomicReference<>();
        caster.onFetch(casts::set);

        caster.fetchCasts();

        await("casts", () -> casts.get() != null);
        assertTrue(casts.get().stream().anyMatch(r -> r.getId().equals(caster.getId()) && r.getName().equals("noname")));
    }

    @Test
    public void joiningAnUnknownCastGivesTheServersErrorAndNoJoin() {
        List<String> viewerLog = new CopyOnWriteArrayList<>();
        RemonCast viewer = cast(viewerLog);

        viewer.join("no-such-cast");

        await("error", () -> !viewerLog.isEmpty());
        // The server's error text arrives as the exception description, and the log holds that
        // entry alone, with no join.
        assertEquals(List.of("error there is no cast no-such-cast"), viewerLog);
        // A refused join leaves the session in FAIL rather than closing it.
        assertEquals(RemonState.FAIL, viewer.getRemon().getRemonContext().getState());
    }

    @Test
    public void tooLongCallIdIsRefusedWithoutSendingAndTheSessionStaysUsable() {
        List<String> log = new CopyOnWriteArrayList<>();
        RemonCall call = call(log);
        // 101 characters is long enough for the id check to refuse it.
        String tooLong = "x".repeat(101);

        // Queued until INIT, then Remon.connectChannel throws 4111, which connect only logs.
        call.connect(tooLong);
        await("init", call::isInitComplete);
        String id = "call-" + UUID.randomUUID();
        // A second connect on the same client succeeds, so the refusal left it usable.
        call.connect(id);

        await("connected", () -> log.contains("connect " + id));
        // Exactly one entry: the refused connect produced neither a connect nor an error callback.
        assertEquals(List.of("connect " + id), log);
        AtomicReference<List<Room>> calls = new AtomicReference<>();
        call.onFetch(calls::set);
        call.fetchCalls();
        await("calls", () -> calls.get() != null);
        // The refused id never reached the server, so no call of that name is listed.
        assertFalse(calls.get().stream().anyMatch(r -> r.getId().equals(tooLong)));
    }

    // ---- helpers ----

    private RemonCast cast(List<String> log) {
        // Each callback appends one string. Messages record the code and text, and errors record
        // only the description.
        RemonCast cast = TestSupport.atServer(RemonCast.builder())
                .onCreate(id -> log.add("create " + id))
                .onJoin(() -> log.add("join"))
                .onComplete(() -> log.add("complete"))
                .onMessage((code, msg) -> log.add("message " + code + " " + msg))
                .onError(e -> log.add("error " + e.getDescription()))
                .build();
        opened.add(cast);
        return cast;
    }

    /** A cast whose caster got its channel id. */
    private RemonCast liveCast(List<String> log, String name) {
        RemonCast caster = cast(log);
        caster.create(name);
        await("cast created", () -> !log.isEmpty());
        return caster;
    }

    private RemonCall call(List<String> log) {
        RemonCall call = TestSupport.atServer(RemonCall.builder())
                .onConnect(id -> log.add("connect " + id))
                .onComplete(() -> log.add("complete"))
                .onClose(type -> log.add("close " + type))
                .onMessage(msg -> log.add("message " + msg))
                .onError(e -> log.add("error " + e.getDescription()))
                .build();
        opened.add(call);
        return call;
    }

    /** The remote streams the client's session hands to its observer, recorded on the way. */
    private static List<MediaStream> remoteStreams(RemonClient client) {
        // Thread-safe because the observer may run off the test thread while the test reads the
        // list.
        List<MediaStream> streams = new CopyOnWriteArrayList<>();
        RemonContext ctx = client.getRemon().getRemonContext();
        // The app observer the builder installed; the proxy forwards every call to it, so the
        // client's own callbacks still run.
        RemonObserver app = ctx.getObserver();
        // A dynamic proxy implements every RemonObserver method at once, so only onAddRemoteStream
        // needs special handling.
        ctx.setObserver((RemonObserver) Proxy.newProxyInstance(RemonObserver.class.getClassLoader(),
                new Class<?>[] {RemonObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAddRemoteStream")) {
                        // The stream is recorded before forwarding, so it still counts if the
                        // app's handler throws.
                        streams.add((MediaStream) args[0]);
                    }
                    try {
                        return method.invoke(app, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the handler's own exception instead of reflection's wrapper, so
                        // the session sees exactly what it would see without the proxy.
                        throw e.getCause();
                    }
                }));
        return streams;
    }
}
