/*
 * Stand-in for the SDK's room server (the /room WebSocket of MessageWebSocketClient and
 * RemonRoom), for tests and the example. It keeps rooms and their sessions, answers each request
 * with a reply that echoes its tx (or an error), and tells the other members of a room about
 * created, updated and deleted sessions with onEvent. An event a member sends (sendEvent; a room
 * message is one of type onMessage) goes to the other members the same way.
 */
package standin.server;

import static standin.server.StandInServer.newId;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.send;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Requests read: createRoom, joinRoom, fetchRooms, fetchRoom, subscribe, unsubscribe,
 * updateSession, deleteRoom, sendEvent. Frames sent: the reply (the request's command and tx),
 * error, onEvent.
 */
final class Rooms implements StandInServer.Endpoint {
    /** Rooms by id; a room's id is its name, which createRoom keeps unique. */
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Session> byToken = new HashMap<>();
    private long etag;

    private static final class Room {
        final String id;
        final String type;
        final int maxSessionLimit;
        /** The id of the session that created the room. */
        String master;
        final Map<String, Session> sessions = new LinkedHashMap<>();

        Room(String id, String type, int maxSessionLimit) {
            this.id = id;
            this.type = type;
            this.maxSessionLimit = maxSessionLimit;
        }
    }

    /** The fields of data/room/SessionVO, plus what the server needs to reach it. */
    private static final class Session {
        final String id = newId(16);
        final String token = newId(32);
        final Room room;
        final Channel ws;
        boolean subscribed = true;
        String note = "";
        String currChannel;
        boolean isOnline = true;
        boolean isPublished;
        String sessionType = "";
        boolean camera;
        boolean mic;

        Session(Room room, Channel ws, String note) {
            this.room = room;
            this.ws = ws;
            if (note != null) this.note = note;
        }
    }

    @Override
    public synchronized void onText(Channel ws, JsonObject m) {
        String command = str(m, "command");
        String tx = str(m, "tx");
        Session s = byToken.get(str(m, "sessionToken"));
        switch (command == null ? "" : command) {
            case "createRoom": {
                JsonObject r = obj(m, "room");
                String name = str(r, "roomName");
                if (name == null) {
                    send(ws, error(tx, "400", "roomName is missing"));
                } else if (rooms.containsKey(name)) {
                    send(ws, error(tx, "409", "room " + name + " already exists"));
                } else {
                    JsonElement limit = r.get("maxSessionLimit");
                    Room room = new Room(name, str(r, "roomType"),
                            limit != null && limit.isJsonPrimitive() ? limit.getAsInt() : 0);
                    rooms.put(name, room);
                    Session me = new Session(room, ws, str(obj(m, "session"), "note"));
                    room.master = me.id;
                    enter(me, command, tx);
                }
                break;
            }
            case "joinRoom": {
                Room room = rooms.get(str(m, "roomId"));
                if (room == null) {
                    send(ws, error(tx, "404", "room " + str(m, "roomId") + " does not exist"));
                } else {
                    enter(new Session(room, ws, str(obj(m, "session"), "note")), command, tx);
                }
                break;
            }
            case "fetchRooms": {
                String type = str(m, "roomType");
                JsonArray a = new JsonArray();
                for (Room room : rooms.values()) {
                    if (type == null || type.equalsIgnoreCase(room.type)) a.add(json(room));
                }
                JsonObject res = reply(command, tx);
                res.add("rooms", a);
                send(ws, res);
                break;
            }
            case "fetchRoom": {
                Room room = rooms.get(str(m, "roomId"));
                if (room == null) {
                    send(ws, error(tx, "404", "room " + str(m, "roomId") + " does not exist"));
                } else {
                    JsonObject res = reply(command, tx);
                    res.add("room", json(room));
                    send(ws, res);
                }
                break;
            }
            case "subscribe":
            case "unsubscribe":
                if (s == null) {
                    send(ws, error(tx, "401", "unknown sessionToken"));
                } else {
                    s.subscribed = command.equals("subscribe");
                    JsonObject res = reply(command, tx);
                    res.addProperty("roomId", s.room.id);
                    send(ws, res);
                }
                break;
            case "updateSession":
                if (s == null) {
                    send(ws, error(tx, "401", "unknown sessionToken"));
                } else {
                    update(s, obj(m, "session"));
                    JsonObject res = reply(command, tx);
                    res.add("session", json(s));
                    send(ws, res);
                    event(s, "onSessionUpdated");
                }
                break;
            case "deleteRoom": {
                Session gone = s == null ? null : s.room.sessions.get(str(m, "sessionId"));
                if (s == null) {
                    send(ws, error(tx, "401", "unknown sessionToken"));
                } else if (gone == null) {
                    send(ws, error(tx, "404", "session " + str(m, "sessionId") + " is not in the room"));
                } else {
                    remove(gone);
                    JsonObject res = reply(command, tx);
                    res.add("session", json(gone));
                    send(ws, res);
                }
                break;
            }
            case "sendEvent": {
                JsonObject e = obj(m, "event");
                if (s == null) {
                    send(ws, error(tx, "401", "unknown sessionToken"));
                } else if (e == null || str(e, "type") == null) {
                    send(ws, error(tx, "400", "event type is missing"));
                } else {
                    send(ws, reply(command, tx));
                    JsonObject body = obj(e, "body");
                    JsonElement payload = body == null ? null : body.get("payload");
                    event(s, str(e, "type"), str(body, "contentType"), payload);
                }
                break;
            }
            default:
                send(ws, error(tx, "400", "unknown command " + command));
                break;
        }
    }

    /** The sessions of a closed socket leave their rooms. */
    @Override
    public synchronized void onClose(Channel ws) {
        for (Session s : new ArrayList<>(byToken.values())) {
            if (s.ws == ws) remove(s);
        }
    }

    private void enter(Session s, String command, String tx) {
        s.room.sessions.put(s.id, s);
        byToken.put(s.token, s);
        JsonObject res = reply(command, tx);
        res.add("room", json(s.room));
        res.addProperty("sessionId", s.id);
        res.addProperty("sessionToken", s.token);
        send(s.ws, res);
        event(s, "onSessionCreated");
    }

    private void remove(Session s) {
        byToken.remove(s.token);
        Room room = s.room;
        if (room.sessions.values().remove(s)) event(s, "onSessionDeleted");
        if (room.sessions.isEmpty()) rooms.remove(room.id);
    }

    private void update(Session s, JsonObject vo) {
        if (vo == null) return;
        if (vo.has("note")) s.note = str(vo, "note");
        if (vo.has("currChannel")) s.currChannel = str(vo, "currChannel");
        if (vo.has("sessionType")) s.sessionType = str(vo, "sessionType");
        s.isOnline = bool(vo, "isOnline", s.isOnline);
        s.isPublished = bool(vo, "isPublished", s.isPublished);
        s.camera = bool(vo, "camera", s.camera);
        s.mic = bool(vo, "mic", s.mic);
    }

    private static boolean bool(JsonObject o, String key, boolean old) {
        String v = str(o, key);
        return v == null ? old : Boolean.parseBoolean(v);
    }

    /** onEvent about session s to the subscribed members of its room on other sockets. */
    private void event(Session s, String type) {
        event(s, type, "application/json", json(s));
    }

    /** onEvent from session s, with the given payload, to the others as above. */
    private void event(Session s, String type, String contentType, JsonElement payload) {
        JsonObject body = new JsonObject();
        body.addProperty("etag", Long.toString(++etag));
        body.addProperty("contentType", contentType);
        body.add("payload", payload);
        JsonObject event = new JsonObject();
        event.addProperty("id", newId(16));
        event.addProperty("type", type);
        event.add("body", body);
        JsonObject msg = new JsonObject();
        msg.addProperty("command", "onEvent");
        msg.addProperty("tx", newId(32));
        msg.add("event", event);
        Set<Channel> to = new LinkedHashSet<>();
        for (Session o : s.room.sessions.values()) {
            if (o != s && o.subscribed && o.ws != s.ws) to.add(o.ws);
        }
        for (Channel ws : to) send(ws, msg);
    }

    private static JsonObject reply(String command, String tx) {
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        o.addProperty("tx", tx);
        return o;
    }

    private static JsonObject error(String tx, String errorCode, String reason) {
        JsonObject o = reply("error", tx);
        o.addProperty("errorCode", errorCode);
        o.addProperty("reason", reason);
        return o;
    }

    /** data/room/RoomVO without createdAt (Gson's Date text differs between JDKs) and thumbnail. */
    private static JsonObject json(Room room) {
        JsonObject o = new JsonObject();
        o.addProperty("roomId", room.id);
        o.addProperty("roomName", room.id);
        o.addProperty("roomType", room.type);
        o.addProperty("master", room.master);
        o.addProperty("maxSessionLimit", room.maxSessionLimit);
        JsonArray list = new JsonArray();
        for (Session s : room.sessions.values()) list.add(json(s));
        o.add("sessionList", list);
        return o;
    }

    private static JsonObject json(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("note", s.note);
        if (s.currChannel != null) o.addProperty("currChannel", s.currChannel);
        o.addProperty("isOnline", s.isOnline);
        o.addProperty("isPublished", s.isPublished);
        o.addProperty("sessionType", s.sessionType);
        o.addProperty("camera", s.camera);
        o.addProperty("mic", s.mic);
        return o;
    }
}
