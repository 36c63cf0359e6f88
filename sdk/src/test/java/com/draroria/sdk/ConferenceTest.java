/*
 * Checks RemonConference with two members sharing one room per test. Member creates or joins the
 * room by name and records, per callback name, which participants were created, joined or left.
 * Each joined participant also gets an onComplete handler, so a test can wait for its connection.
 * Everything a conference hands out goes into opened, and all of it is closed after each test.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Java conference: members of one room against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    /**
     * Copy-on-write because conference callbacks add to it from other threads.
     */
    private final List<RemonParticipant> opened = new CopyOnWriteArrayList<>();

    @After
    public void closeAll() {
        TestSupport.closeAll(opened);
    }

    /** A member of the room: what its conference reported. */
    private final class Member {
        final RemonConference conference = new RemonConference();
        final List<RemonParticipant> created = new ArrayList<>();
        final List<RemonParticipant> joined = new ArrayList<>();
        final List<RemonParticipant> left = new ArrayList<>();
        final List<RemonParticipant> connected = new ArrayList<>();

        Member(String room) {
            // The third argument receives the member's own participant. Handlers are registered by
            // callback name strings.
            conference.create(room, TestSupport.config(), opened::add)
                    .on("onRoomCreated", created::add)
                    .on("onUserJoined", p -> {
                        opened.add(p);
                        joined.add(p);
                        // Registered at join time, so connected collects this member's view of
                        // each peer once that view completes.
                        p.on("onComplete", connected::add);
                    })
                    .on("onUserLeaved", left::add);
        }
    }

    @Test
    public void membersSeeEachOtherJoinConnectAndLeave() {
        String room = "conf-" + UUID.randomUUID();
        Member a = new Member(room);
        TestSupport.await("A's room created", () -> a.created.size() == 1);
        // me is the same object that onRoomCreated reported.
        assertSame(a.conference.me, a.created.get(0));

        Member b = new Member(room);
        // Waiting for B's own created as well makes sure B's me is set before its id is compared.
        TestSupport.await("A sees B join", () -> a.joined.size() == 1 && b.created.size() == 1);
        RemonParticipant bAtA = a.joined.get(0);
        assertEquals(b.conference.me.id, bAtA.id);
        TestSupport.await("A's view of B connects", () -> a.connected.contains(bAtA));

        b.conference.leave();
        TestSupport.await("A sees B leave", () -> a.left.size() == 1);
        assertSame(bAtA, a.left.get(0));
        // Leaving adds nothing to joined.
        assertEquals(1, a.joined.size());
    }

    @Test
    public void aNewMemberJoinsTheChannelsAlreadyThereButNotItsOwn() {
        String room = "conf-" + UUID.randomUUID();
        Member a = new Member(room);
        TestSupport.await("A's room created", () -> a.created.size() == 1);

        // B's fetched list holds A's channel and B's own, in that order.
        Member b = new Member(room);
        TestSupport.await("B joins A", () -> b.joined.size() == 1);
        assertEquals(a.conference.me.id, b.joined.get(0).id);
        TestSupport.await("B's view of A connects", () -> b.connected.size() == 1);
        // Still one: B joined A but not itself, even though its own channel is in the fetched
        // list.
        assertEquals(1, b.joined.size());

        // Creating again closes the sender of the first create.
        RemonParticipant first = b.conference.me;
        // Same Member, so created keeps counting and reaches 2 after this second create.
        b.conference.create(room, TestSupport.config(), opened::add);
        TestSupport.await("B's first sender closed, its room made again", () ->
                first.getRemonState() == RemonState.CLOSE && b.created.size() == 2);
    }
}
