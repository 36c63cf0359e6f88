/*
 * Stand-in for the SDK's signaling server (the /ws WebSocket) and its media server, for tests and
 * the example. It keeps the live channels. A call's two ends are relayed to each other; for a cast
 * the stand-in is each side's peer (see Sdp): it answers the caster's offer and offers the cast's
 * media to each viewer, and serves a conference room's shared channels. It carries no media.
 * Channels carry msType "Janus" so that the caster makes the offer itself.
 */
package standin.server;

import static standin.server.StandInServer.newId;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.send;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Commands read (data/Message JSON): create, join, connect, disconnect, sdp, dummySdp, ice, state,
 * message, search, simulcast, pong. Frames sent: onCreate, onConnect, onSdp, onIce, onMessage,
 * onStateChange, onDisconnectChannel, onFetch, onError, onRoomEvent, onChannelEvent.
 */
final class Signaling implements StandInServer.Endpoint {
    /** The channel status names of data/ChannelStatus; a `state` with one of them sets the status. */
    private static final Set<String> STATUSES = Set.of("INIT", "WAIT", "COMPLETE", "FAIL", "EXIT", "CLOSE", "NOTHING");

    private final Map<String, String> serviceByToken;
    private final Map<Channel, Peer> peers = new HashMap<>();
    /** Live BROADCAST and P2P channels by id. Viewers live inside their cast. */
    private final Map<String, Chan> chans = new LinkedHashMap<>();
    /** The stand-in's own side of every cast's peer connections. */
    private final Sdp server = new Sdp();

    Signaling(Map<String, String> serviceByToken) {
        this.serviceByToken = serviceByToken;
    }

    /** One signaling socket. */
    private static final class Peer {
        final Channel ws;
        String token;
        String serviceId = "";
        Chan chan;
        /**
         * Set while this peer watches: its own channel id, "<castId>:<suffix>" for a viewer of chan,
         * or the shared channel's id "<room>:sharedChannel<i>:<token>" (chan is then null).
         */
        String viewerId;
        /** The room and the member's init token of a watched shared channel. */
        String sharedRoom;
        String sharedToken;
        /** A viewer that sent dummySdp and so waits for (or has) the stand-in's offer. */
        boolean asked;
        /** The mid of the first section offered to this viewer, once the offer is sent. */
        String offerMid;

        Peer(Channel ws) {
            this.ws = ws;
        }
    }

    /** A cast (type BROADCAST: a caster, its viewers, maybe a conference room) or a call (P2P). */
    private static final class Chan {
        final String id;
        final String name;
        final String serviceId;
        final String type;
        String status = "WAIT";
        /** The conference room (create with type ROOM) this cast is a member's channel of. */
        String room;
        Peer caster;
        final List<Peer> callers = new ArrayList<>();
        final Map<String, Peer> viewers = new LinkedHashMap<>();
        /** The sections of the caster's offer: the cast's media, offered to its viewers. */
        List<Sdp.Section> media;

        Chan(String id, String name, String serviceId, String type) {
            this.id = id;
            this.name = name;
            this.serviceId = serviceId;
            this.type = type;
        }

        List<Peer> members() {
            List<Peer> all = new ArrayList<>();
            if (caster != null) all.add(caster);
            all.addAll(callers);
            all.addAll(viewers.values());
            return all;
        }
    }

    @Override
    public synchronized void onText(Channel ws, JsonObject m) {
        Peer p = peers.computeIfAbsent(ws, Peer::new);
        JsonObject channel = obj(m, "channel");
        String token = str(m, "token");
        if (token != null) p.token = token;
        String serviceId = str(m, "serviceId");
        if (serviceId == null) serviceId = str(channel, "serviceId");
        if (serviceId == null && p.token != null) serviceId = serviceByToken.get(p.token);
        if (serviceId != null) p.serviceId = serviceId;

        String command = str(m, "command");
        String body = str(m, "body");
        String channelId = str(channel, "id");
        switch (command == null ? "" : command) {
            case "create":
                create(p, body, "ROOM".equalsIgnoreCase(str(channel, "type")));
                break;
            case "join":
                join(p, channelId);
                break;
            case "connect":
                connect(p, channelId);
                break;
            case "disconnect":
                leave(p);
                break;
            case "sdp":
                sdp(p, body);
                break;
            case "dummySdp":
                // A viewer asks for the stand-in's offer. A caster on a "Janus" channel offers
                // itself and sends none.
                if (p.viewerId != null) ask(p);
                break;
            case "ice":
                ice(p, body);
                break;
            case "state":
                state(p, body);
                break;
            case "message":
                message(p, str(m, "code"), body, str(m, "receiver"));
                break;
            case "search":
                search(p, body);
                break;
            default:
                // pong, simulcast (layer choice is a media server's job) and anything unknown.
                StandInServer.LOG.fine(() -> "ignored " + command);
                break;
        }
    }

    @Override
    public synchronized void onClose(Channel ws) {
        Peer p = peers.remove(ws);
        if (p != null) leave(p);
    }

    /** GET /rest/room and /rest/call: the live channels of one type and service. */
    synchronized JsonArray list(String type, String serviceId) {
        JsonArray a = new JsonArray();
        for (Chan c : chans.values()) {
            if (c.type.equals(type) && c.serviceId.equals(serviceId)) a.add(json(c));
        }
        return a;
    }

    /** GET /rest/channel/{serviceId}/{roomId}: the channels of the members of a conference room. */
    synchronized JsonArray roomChannels(String serviceId, String room) {
        JsonArray a = new JsonArray();
        for (Chan c : chans.values()) {
            if (room.equals(c.room) && c.serviceId.equals(serviceId)) a.add(json(c));
        }
        return a;
    }

    private void create(Peer p, String name, boolean room) {
        leave(p);
        Chan c = new Chan(newId(16), name == null ? "" : name, p.serviceId, "BROADCAST");
        c.caster = p;
        if (room) c.room = c.name;
        p.chan = c;
        chans.put(c.id, c);
        send(p.ws, reply("onCreate", "200", null, json(c)));
        if (c.room != null) {
            for (Chan o : roomMates(c)) send(o.caster.ws, roomEvent("join", c));
        }
    }

    private void join(Peer p, String id) {
        Chan c = id == null ? null : chans.get(id);
        int shared = id == null ? -1 : id.lastIndexOf(":sharedChannel");
        if (c == null && shared > 0 && id.indexOf(':', shared + 1) > 0
                && !members(id.substring(0, shared), p.serviceId).isEmpty()) {
            // A room's shared channel, named by its room and the watching member's init token.
            leave(p);
            p.viewerId = id;
            p.sharedRoom = id.substring(0, shared);
            p.sharedToken = id.substring(id.indexOf(':', shared + 1) + 1);
            send(p.ws, reply("onCreate", "200", null, json(id, p.sharedRoom, p.serviceId, "VIEWER", "WAIT")));
            return;
        }
        // A viewer's own id "<castId>:<suffix>" (as sent by a rejoin) names the cast before ':'.
        if (c == null && id != null && id.contains(":")) c = chans.get(id.substring(0, id.indexOf(':')));
        if (c == null || !c.type.equals("BROADCAST")) {
            send(p.ws, reply("onError", "404", "there is no cast " + id));
            return;
        }
        leave(p);
        p.chan = c;
        p.viewerId = c.id + ":" + newId(8);
        c.viewers.put(p.viewerId, p);
        send(p.ws, reply("onCreate", "200", null,
                json(p.viewerId, c.name, c.serviceId, "VIEWER", "WAIT")));
    }

    /** The first connect of an id opens the call and waits; the second joins it. */
    private void connect(Peer p, String id) {
        Chan c = id == null ? null : chans.get(id);
        if (id != null && c == null) {
            leave(p);
            c = new Chan(id, id, p.serviceId, "P2P");
            c.callers.add(p);
            p.chan = c;
            chans.put(id, c);
            send(p.ws, reply("onCreate", "200", null, json(c)));
        } else if (c != null && c.type.equals("P2P") && c.callers.size() == 1 && c.callers.get(0) != p) {
            leave(p);
            c.callers.add(p);
            p.chan = c;
            send(p.ws, reply("onConnect", "200", null, json(c)));
        } else {
            send(p.ws, reply("onConnect", "500", "channel " + id + " is not open for a call"));
        }
    }

    /**
     * A call's description goes to its other end. A caster's offer is answered by the stand-in,
     * with one candidate, and its sections become the cast's media; a viewer's answer to the
     * stand-in's offer gets the candidate.
     */
    private void sdp(Peer p, String body) {
        Chan c = p.chan;
        if (body == null || (c == null && p.viewerId == null)) return;
        if (c != null && c.type.equals("P2P")) {
            for (Peer o : peersOf(p)) send(o.ws, reply("onSdp", "200", body));
            return;
        }
        JsonObject description;
        try {
            description = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = str(description, "type");
        String sdp = str(description, "sdp");
        if (sdp == null) return;
        if (p.viewerId == null && "offer".equalsIgnoreCase(type)) {
            c.media = Sdp.parse(sdp);
            send(p.ws, reply("onSdp", "200", server.answer(c.media).toString()));
            if (!c.media.isEmpty()) send(p.ws, reply("onIce", "200", Sdp.candidate(c.media.get(0).mid).toString()));
            for (Peer v : c.viewers.values()) {
                if (v.asked && v.offerMid == null) offer(v);
            }
        } else if (p.viewerId != null && "answer".equalsIgnoreCase(type) && p.offerMid != null) {
            send(p.ws, reply("onIce", "200", Sdp.candidate(p.offerMid).toString()));
        }
    }

    /** A viewer asks for the stand-in's offer; it gets one once there is media to offer. */
    private void ask(Peer v) {
        v.asked = true;
        if (v.offerMid == null) offer(v);
    }

    /** Offers a shared channel's room media, or the cast's media once its caster has offered. */
    private void offer(Peer v) {
        List<Sdp.Section> media = v.sharedRoom != null ? Sdp.roomMedia("room") : v.chan == null ? null : v.chan.media;
        if (media == null) return;
        for (Sdp.Section m : media) {
            if (m.sends()) {
                v.offerMid = m.mid;
                send(v.ws, reply("onSdp", "200", server.offer(media).toString()));
                return;
            }
        }
    }

    /** Only a call's candidates are relayed; the stand-in needs none from a cast's peers. */
    private void ice(Peer p, String body) {
        Chan c = p.chan;
        if (c == null || body == null || !c.type.equals("P2P")) return;
        for (Peer o : peersOf(p)) send(o.ws, reply("onIce", "200", body));
    }

    private void state(Peer p, String body) {
        Chan c = p.chan;
        // A viewer's state goes to no one: one viewer must not end a cast.
        if (c == null || body == null || p.viewerId != null) return;
        if (STATUSES.contains(body)) c.status = body;
        for (Peer o : peersOf(p)) send(o.ws, reply("onStateChange", "200", body));
        if (body.equals("COMPLETE") && c.room != null) speaker(c);
    }

    /**
     * The member who came in last is the speaker: each other member of the room hears of it on
     * each shared channel that it watches (named with its init token).
     */
    private void speaker(Chan c) {
        for (Chan o : roomMates(c)) {
            for (Peer w : peers.values()) {
                if (c.room.equals(w.sharedRoom) && w.sharedToken.equals(o.caster.token)) {
                    JsonObject event = reply("onChannelEvent", "200", "speaker",
                            json(w.viewerId, w.sharedRoom, w.serviceId, "VIEWER", "COMPLETE"));
                    event.addProperty("receiver", c.id);
                    send(o.caster.ws, event);
                }
            }
        }
    }

    private void message(Peer p, String code, String body, String receiver) {
        List<Peer> to = new ArrayList<>();
        if (receiver == null) {
            if (p.chan != null) to.addAll(p.chan.members());
        } else if (chans.containsKey(receiver)) {
            to.addAll(chans.get(receiver).members());
        } else if (receiver.contains(":")) {
            Chan c = chans.get(receiver.substring(0, receiver.indexOf(':')));
            if (c != null && c.viewers.containsKey(receiver)) to.add(c.viewers.get(receiver));
        }
        to.remove(p);
        String relayed = code == null || code.isEmpty() ? "200" : code;
        for (Peer o : to) send(o.ws, reply("onMessage", relayed, body == null ? "" : body));
    }

    /** The live channels of the sender's service whose id or name contains the keyword. */
    private void search(Peer p, String keyword) {
        JsonArray a = new JsonArray();
        for (Chan c : chans.values()) {
            if (!p.serviceId.isEmpty() && !c.serviceId.equals(p.serviceId)) continue;
            if (keyword == null || c.id.contains(keyword) || c.name.contains(keyword)) a.add(json(c));
        }
        send(p.ws, reply("onFetch", "200", a.toString()));
    }

    /**
     * The peer leaves its channel. A viewer just goes. A call or cast ends: the other caller, or
     * every viewer, gets onDisconnectChannel, and the other members of its room get onRoomEvent
     * leave.
     */
    private void leave(Peer p) {
        Chan c = p.chan;
        p.chan = null;
        if (p.viewerId != null) {
            if (c != null) c.viewers.remove(p.viewerId);
            unwatch(p);
            return;
        }
        if (c == null) return;
        chans.remove(c.id);
        c.status = "CLOSE";
        if (c.room != null) {
            for (Chan o : roomMates(c)) send(o.caster.ws, roomEvent("leave", c));
        }
        List<Peer> others = c.members();
        others.remove(p);
        for (Peer o : others) {
            o.chan = null;
            unwatch(o);
            send(o.ws, reply("onDisconnectChannel", "200", c.id));
        }
    }

    private static void unwatch(Peer p) {
        p.viewerId = null;
        p.sharedRoom = null;
        p.sharedToken = null;
        p.asked = false;
        p.offerMid = null;
    }

    /** Whom a peer's call sdp and ice and its state go to: the other caller, a caster's viewers. */
    private List<Peer> peersOf(Peer p) {
        List<Peer> to = new ArrayList<>();
        Chan c = p.chan;
        if (c == null) return to;
        if (p == c.caster) {
            to.addAll(c.viewers.values());
        } else {
            to.addAll(c.callers);
            to.remove(p);
        }
        return to;
    }

    private List<Chan> roomMates(Chan c) {
        List<Chan> mates = members(c.room, c.serviceId);
        mates.remove(c);
        return mates;
    }

    /** The member channels of a conference room. */
    private List<Chan> members(String room, String serviceId) {
        List<Chan> members = new ArrayList<>();
        for (Chan o : chans.values()) {
            if (room.equals(o.room) && serviceId.equals(o.serviceId)) members.add(o);
        }
        return members;
    }

    private static JsonObject reply(String command, String code, String body) {
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        o.addProperty("code", code);
        if (body != null) o.addProperty("body", body);
        return o;
    }

    private static JsonObject reply(String command, String code, String body, JsonObject channel) {
        JsonObject o = reply(command, code, body);
        o.add("channel", channel);
        return o;
    }

    private static JsonObject roomEvent(String type, Chan c) {
        return reply("onRoomEvent", "200", type, json(c));
    }

    private static JsonObject json(Chan c) {
        return json(c.id, c.name, c.serviceId, c.type, c.status);
    }

    private static JsonObject json(String id, String name, String serviceId, String type, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("serviceId", serviceId);
        o.addProperty("type", type);
        o.addProperty("status", status);
        o.addProperty("msType", "Janus");
        return o;
    }
}
