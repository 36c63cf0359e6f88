/*
 * Stand-in for a media server's side of its peer connections, for the stand-in signaling server:
 * it answers a caster's offer and offers a cast's media to a viewer, in the SDP form the org.webrtc
 * stand-in writes and reads, with one host candidate. It carries no media; each description is
 * computed from the sections the SDK sent.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class Sdp {
    /** The lines of a section that describe one side's transport, not the media. */
    private static final List<String> TRANSPORT = List.of("c=", "a=rtcp:", "a=ice-", "a=fingerprint:", "a=setup:",
            "a=mid:", "a=rtcp-mux");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One m= section: kind, payload list, mid, direction and its media lines (codecs, ssrc). */
    static final class Section {
        final String kind;
        final String payloads;
        String mid;
        String direction = "sendrecv";
        final List<String> lines = new ArrayList<>();

        Section(String kind, String payloads) {
            this.kind = kind;
            this.payloads = payloads;
            this.mid = kind;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }
    }

    private final String ufrag = StandInServer.newId(4);
    private final String pwd = StandInServer.newId(24);
    private final String fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int version = 1;

    /**
     * The fingerprint is 32 random bytes written in sha-256 form. It is not the digest of any DTLS
     * certificate, as a real endpoint's fingerprint would be.
     */
    Sdp() {
        StringBuilder digest = new StringBuilder();
        for (int i = 0; i < 32; i++) digest.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        fingerprint = digest.toString();
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ", 4);
                section = new Section(fields[0], fields.length > 3 ? fields[3] : "");
                sections.add(section);
            } else if (section != null && line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (section != null && TRANSPORT.stream().noneMatch(line::startsWith)) {
                section.lines.add(line);
            }
        }
        return sections;
    }

    /** An audio and a video section that the stand-in sends, as a room's shared channel carries. */
    static List<Section> roomMedia(String streamId) {
        Section audio = new Section("audio", "111");
        audio.lines.addAll(List.of("a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1"));
        Section video = new Section("video", "96 97");
        video.lines.addAll(List.of("a=rtpmap:96 VP8/90000", "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96"));
        for (Section s : List.of(audio, video)) {
            long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            s.lines.add("a=ssrc:" + ssrc + " cname:" + streamId);
            s.lines.add("a=ssrc:" + ssrc + " msid:" + streamId + " " + streamId + "-" + s.kind);
        }
        return List.of(audio, video);
    }

    /** The answer to an offer: each section mirrored, received only, with its codec lines. */
    JsonObject answer(List<Section> offer) {
        List<Section> answer = new ArrayList<>();
        for (Section offered : offer) {
            Section s = new Section(offered.kind, offered.payloads);
            s.mid = offered.mid;
            s.direction = offered.sends() ? "recvonly" : "inactive";
            for (String line : offered.lines) {
                if (!line.startsWith("a=ssrc") && !line.startsWith("a=msid")) s.lines.add(line);
            }
            answer.add(s);
        }
        return description("answer", answer, "passive");
    }

    /** An offer that sends the media sections given (a cast's, or a room's shared channel). */
    JsonObject offer(List<Section> media) {
        List<Section> offer = new ArrayList<>();
        for (Section m : media) {
            if (!m.sends()) continue;
            Section s = new Section(m.kind, m.payloads);
            s.mid = m.mid;
            s.direction = "sendonly";
            s.lines.addAll(m.lines);
            offer.add(s);
        }
        return description("offer", offer, "actpass");
    }

    /** The stand-in's one host candidate, for the first section (its mid) of what it sent. */
    static JsonObject candidate(String mid) {
        JsonObject o = new JsonObject();
        o.addProperty("sdpMid", mid);
        o.addProperty("sdpMLineIndex", 0);
        // The candidate names loopback port 9, but this class opens no socket there, so no
        // connectivity check against it is answered.
        o.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0");
        return o;
    }

    private synchronized JsonObject description(String type, List<Section> sections, String setup) {
        List<String> lines = new ArrayList<>(List.of("v=0", "o=- " + sessionId + " " + version++ + " IN IP4 127.0.0.1",
                "s=-", "t=0 0"));
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) bundle.append(' ').append(s.mid);
        lines.add(bundle.toString());
        lines.add("a=msid-semantic: WMS");
        for (Section s : sections) {
            lines.add("m=" + s.kind + " 9 UDP/TLS/RTP/SAVPF " + s.payloads);
            lines.addAll(List.of("c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0", "a=ice-ufrag:" + ufrag,
                    "a=ice-pwd:" + pwd, "a=ice-options:trickle", "a=fingerprint:sha-256 " + fingerprint,
                    "a=setup:" + setup, "a=mid:" + s.mid, "a=" + s.direction, "a=rtcp-mux"));
            lines.addAll(s.lines);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("sdp", String.join("\r\n", lines) + "\r\n");
        return o;
    }
}
