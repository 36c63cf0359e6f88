/*
 * Runs RemonRoom against the test server's room socket. connected() opens a room socket and waits
 * for init. member() creates or joins the room under the shared name and waits for the room's own
 * session, me. Tests then poll the sessions each room holds and the callbacks registered with on,
 * message and error. Socket errors and room errors go to separate lists, and every room built is
 * closed after each test.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.ContextWrapper;

import com.draroria.sdk.data.room.EventBodyVO;
import com.draroria.sdk.data.room.EventVO;
import com.draroria.sdk.data.room.FetchRoomsVO;
import com.draroria.sdk.data.room.RoomVO;
import com.draroria.sdk.data.room.SendEventVO;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Rooms through RemonRoom against the stand-in room socket: members, their sessions and what the
 * others see of them, the room list, room messages, and the errors the room reports.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private final List<RemonRoom> rooms = new ArrayList<>();
    private final List<RemonException> socketErrors = new ArrayList<>();
    private final List<RemonException> roomErrors = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so every test uses its own random room name.
     */
    private final String name = "room-" + UUID.randomUUID();

    @After
    public void closeRooms() {
        for (RemonRoom room : rooms) room.close();
        TestSupport.await("closes handled", () -> true);
    }

    private RemonRoom connected() {
        RemonRoom room = new RemonRoom();
        rooms.add(room);
        Config config = TestSupport.config();
        // The same token is passed to fetchRooms later.
        config.serviceToken = "room-token";
        // A one-element array lets the lambda set the flag.
        boolean[] init = {false};
        // Socket-level errors go to socketErrors, kept apart from the room errors collected in
        // member().
        room.connect(TestSupport.server().roomUrl(), config, () -> init[0] = true).error(socketErrors::add);
        TestSupport.await("socket init", () -> init[0]);
        return room;
    }

    /** Connects, creates (exclusive) or joins the room and waits for its own session. */
    private RemonRoom.RoomCallbacks member(RemonRoom room, boolean create, RemonRoom.OnRoomEventCallback onCreated) {
        // The create flag chooses between creating and joining; the creator passes "first" and the
        // joiner "second", and the onSessionCreated handler is registered on the returned
        // callbacks.
        RemonRoom.RoomCallbacks callbacks = room.create(name, create, create ? "first" : "second", () -> { })
                .on("onSessionCreated", onCreated).error(roomErrors::add);
        // me is set once the room's own session exists.
        TestSupport.await("own session", () -> room.me != null);
        return callbacks;
    }

    @Test
    public void membersWatchEachOthersCasts() {
        RemonRoom a = connected();
        List<RemonSession> atA = new ArrayList<>();
        member(a, true, s -> s.on("onComplete", atA::add));
        RemonRoom b = connected();
        List<RemonSession> atB = new ArrayList<>();
        member(b, false, s -> s.on("onComplete", atB::add));

        // Sessions are looked up by the vo.id of the other member's own session.
        TestSupport.await("A's session at B connects", () -> atB.contains(b.getSession(a.me.vo.id)));
        RemonSession aAtB = b.getSession(a.me.vo.id);
        // A's session as seen at B is a subscriber on the same channel as A's own.
        assertEquals(RemonSession.Type.SUBSCRIBE, aAtB.type);
        assertEquals(a.me.vo.currChannel, aAtB.vo.currChannel);
        // B holds its own session and A's.
        assertEquals(2, b.getSessionCount());
        // B's cast completes and B tells the room: A's session of B then connects.
        TestSupport.await("B's session at A connects", () -> atA.contains(a.getSession(b.me.vo.id)));
        assertEquals(RemonSession.Type.SUBSCRIBE, a.getSession(b.me.vo.id).type);
    }

    /** A viewer session past its first stat period shows its progress bar over the app and keeps running. */
    @Test
    public void aSubscriberSessionShowsItsProgressBarAndStillGetsEvents() {
        TestSupport.onWifi();
        RemonRoom a = connected();
        member(a, true, s -> { });
        RemonRoom b = connected();
        List<RemonSession> completed = new ArrayList<>();
        List<RemonSession> updated = new ArrayList<>();
        member(b, false, s -> s.on("onComplete", completed::add).on("onUpdated", updated::add));
        TestSupport.await("A's session at B connects", () -> completed.contains(b.getSession(a.me.vo.id)));
        RemonSession aAtB = b.getSession(a.me.vo.id);

        // The stand-in engine reports no remote frames, so the first report brings up the dialog.
        TestSupport.await("progress dialog over B's activity", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
                        && ((ContextWrapper) d.getContext()).getBaseContext() == aAtB.config.context));
        // Counting from before the update shows A's update reaching B's onUpdated.
        int before = updated.size();
        a.me.update();
        TestSupport.await("A's update at B", () -> updated.size() > before);
        // The session stays COMPLETE while the dialog is shown.
        assertEquals(RemonState.COMPLETE, aAtB.getRemonClient().getRemonState());
    }

    @Test
    public void aLeaveIsSeenByTheOthers() {
        RemonRoom a = connected();
        List<RemonSession> deleted = new ArrayList<>();
        // onSessionDeleted is registered on A's room callbacks, not on a session.
        member(a, true, s -> { }).on("onSessionDeleted", deleted::add);
        RemonRoom b = connected();
        member(b, false, s -> { });
        String bId = b.me.vo.id;
        TestSupport.await("B at A", () -> a.getSession(bId) != null);

        // An explicit leave; the next test closes the room instead.
        b.leave();

        TestSupport.await("B's leave at A", () -> deleted.size() == 1);
        assertEquals(bId, deleted.get(0).vo.id);
        // A drops B's session and keeps its own, while B holds none after leaving.
        assertNull(a.getSession(bId));
        assertEquals(1, a.getSessionCount());
        assertEquals(0, b.getSessionCount());
    }

    @Test
    public void aClosedMemberLeavesTheRoomWithoutAnError() {
        RemonRoom a = connected();
        List<RemonSession> deleted = new ArrayList<>();
        member(a, true, s -> { }).on("onSessionDeleted", deleted::add);
        RemonRoom b = connected();
        member(b, false, s -> { });
        TestSupport.await("B at A", () -> a.getSessionCount() == 2);

        b.close();

        TestSupport.await("B's close at A", () -> deleted.size() == 1);
        assertEquals(1, a.getSessionCount());
        assertEquals(0, b.getSessionCount());
        // Closing produces no socket error.
        assertTrue(socketErrors.toString(), socketErrors.isEmpty());
    }

    @Test
    public void fetchRoomsListsTheRoomWithItsSessions() {
        RemonRoom a = connected();
        member(a, true, s -> { });
        RemonRoom b = connected();
        FetchRoomsVO.Response[] list = {null};

        // B lists the rooms without joining any.
        b.fetchRooms("room-token", value -> list[0] = (FetchRoomsVO.Response) value);

        TestSupport.await("room list", () -> list[0] != null);
        // Picks this test's room by name; get() throws if it is not listed.
        RoomVO room = list[0].rooms.stream().filter(r -> r.roomId.equals(name)).findFirst().get();
        assertEquals(name, room.roomName);
        // Only A has joined, so the room has one session.
        assertEquals(1, room.sessionList.size());
        assertEquals(a.me.vo.id, room.sessionList.get(0).id);
    }

    @Test
    public void roomMessagesReachTheMessageCallback() throws Exception {
        RemonRoom a = connected();
        List<String> messages = new ArrayList<>();
        member(a, true, s -> { }).message(messages::add);
        // A member that is not an SDK client sends one with sendEvent.
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // A raw OkHttp socket to the same room URL, outside the SDK.
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(TestSupport.server().roomUrl()).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(text);
                    }
                });
        // Joins with an empty session object; tx values t1 and t2 tag the two requests.
        ws.send("{\"command\":\"joinRoom\",\"tx\":\"t1\",\"roomId\":\"" + name + "\",\"session\":{}}");
        SendEventVO.Request<String> send = new SendEventVO.Request<>();
        send.tx = "t2";
        // Waits up to ten seconds for the first frame and reuses its sessionToken for the event.
        send.sessionToken = JsonParser.parseString(frames.poll(10, TimeUnit.SECONDS)).getAsJsonObject()
                .get("sessionToken").getAsString();
        send.event = new EventVO<>();
        send.event.type = "onMessage";
        send.event.body = new EventBodyVO<>();
        send.event.body.contentType = "text/plain";
        send.event.body.payload = "hello room";
        ws.send(new Gson().toJson(send));

        TestSupport.await("message", () -> !messages.isEmpty());
        // The list printed as "[hello room]" means exactly one message, with the payload
        // unchanged.
        assertEquals("[hello room]", messages.toString());
        // 1000 is the WebSocket normal-closure code.
        ws.close(1000, null);
    }

    /** Before connect the room refuses at once; a server's refusal reaches error() set after create(). */
    @Test
    public void theRoomReportsRefusals() {
        RemonRoom early = new RemonRoom();
        // create is called without connect first.
        early.create(name, true, "too early", () -> { }).error(roomErrors::add);
        TestSupport.await("refused before connect", () -> roomErrors.size() == 1);
        assertEquals(4111, roomErrors.get(0).getErrorCode());

        RemonRoom a = connected();
        // With the create flag false this is a join, and no room by this random name exists.
        a.create(name, false, "no such room", () -> { }).error(roomErrors::add);
        TestSupport.await("join refused", () -> roomErrors.size() == 2);
        // Errors accumulate in the same list, so the server's refusal is the second entry.
        assertEquals(404, roomErrors.get(1).getErrorCode());
    }
}
