/*
 * Exercises CLiveConference and the seat classes with two members in one room per test. Member
 * drives a conference through its fluent callback chain and records every report in lists. Events
 * does the same for the seat callback interface. Everything a test opens goes into opened, and
 * closeAll shuts it after each test so no session carries into the next.
 */
package com.draroria.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The Kotlin conference and the seats against the stand-in server, which answers each caster. */
@RunWith(RobolectricTestRunner::class)
class CLiveConferenceTest {
    /**
     * Masters, shared-channel participants and seats all land here, so closeAll can shut each one.
     */
    private val opened = ArrayList<RemonClient>()
    /**
     * JUnit makes a fresh instance per test, so the random suffix gives every test its own room
     * and no member from another test can join.
     */
    private val room = "clive-" + UUID.randomUUID()

    @After
    fun closeAll() {
        TestSupport.closeAll(opened)
    }

    /** A member of the room with one shared audio and one shared video channel: what its conference reported. */
    private inner class Member {
        val conference = CLiveConference()
        lateinit var master: CLiveParticipant
        val created = ArrayList<CLiveParticipant>()
        val shared = ArrayList<CLiveParticipant>()
        val joined = ArrayList<CLiveParticipant>()
        val left = ArrayList<CLiveParticipant>()
        val speakers = ArrayList<CLiveConference.Speaker>()

        init {
            val config = TestSupport.config()
            // One shared channel of each kind makes the conference report exactly two shared
            // participants, which is the count the first test waits for.
            config.audioSharedChannelCnt = 1
            config.videoSharedChannelCnt = 1
            // The create callback keeps the member's own participant and hands it to opened. Every
            // later callback appends to its matching list, and the error and close handlers do
            // nothing.
            conference.create(room, config) { master = it; opened.add(it) }
                .created { created.add(it) }
                .connectedSharedAudio { shared.add(it); opened.add(it) }
                .connectedSharedVideo { shared.add(it); opened.add(it) }
                .userJoined { joined.add(it) }
                .userLeaved { left.add(it) }
                .speech { speakers.add(it) }
                .error { }
                .close { }
        }
    }

    /**
     * Records seat events in arrival order. closed counts onClose calls so a test can require
     * exactly one.
     */
    private class Events : CLiveSeat.OnRoomEventCallback {
        val masters = ArrayList<CLiveSeat>()
        val joined = ArrayList<String>()
        val left = ArrayList<String>()
        val occupied = ArrayList<Pair<String, String>>()
        var closed = 0

        override fun onJoined(participantId: String) { joined.add(participantId) }
        override fun onLeaved(participantId: String) { left.add(participantId) }
        override fun onSeatOccupied(seatId: String, participantId: String) { occupied.add(seatId to participantId) }
        override fun onMasterEntered(master: CLiveSeat) { masters.add(master) }
        override fun onException(exception: RemonException) {}
        override fun onClose() { closed++ }
    }

    /** The client's channel id, once the server has given it one. */
    private fun channelOf(client: RemonClient): String {
        // Reading channelId before either state is reached could return an id the server has not
        // assigned yet.
        TestSupport.await("a channel") { client.remonState == RemonState.WAIT || client.remonState == RemonState.COMPLETE }
        return client.channelId
    }

    private fun <T : CLiveSeat> seat(seat: T): T {
        // Registered before connect, so closeAll still shuts the seat if connect goes wrong. The
        // seat comes back typed as it was passed in.
        opened.add(seat)
        seat.connect()
        return seat
    }

    @Test
    fun membersJoinEachOtherWatchTheirSharedChannelsHearTheLaterSpeakAndLeave() {
        val a = Member()
        TestSupport.await("A created, its shared channels complete") {
            a.created.size == 1 && a.shared.size == 2 && a.shared.all { it.remonState == RemonState.COMPLETE }
        }
        // The master is the very object reported as created, not a copy.
        assertSame(a.master, a.created[0])

        val b = Member()
        // Each side gets exactly one join: A learns of B and B learns of A.
        TestSupport.await("each joins the other") { a.joined.size == 1 && b.joined.size == 1 }
        assertEquals(channelOf(b.master), a.joined[0].chId)
        assertEquals(a.master.channelId, b.joined[0].chId)
        // B's master is linked to both of A's shared channels, so A hears two speech events. The
        // next assertions require both to name B's channel and, between them, to cover both of A's
        // shared channel ids.
        TestSupport.await("A hears B speak on both shared channels") { a.speakers.size == 2 }
        assertEquals(setOf(b.master.channelId), a.speakers.map { it.linkedChannelId }.toSet())
        assertEquals(a.shared.map { it.chId }.toSet(), a.speakers.map { it.sharedChannelId }.toSet())
        // Its own channel and a repeated join are ignored.
        a.conference.onParticipant(CLiveConference.CONFERENCE_EVENT_TYPE_JOIN, a.master.channelId)
        // B is already in a.joined, so this repeat join must not add a second entry either.
        a.conference.onParticipant(CLiveConference.CONFERENCE_EVENT_TYPE_JOIN, b.master.channelId)
        assertEquals(1, a.joined.size)

        b.conference.leave()
        TestSupport.await("A sees B leave") { a.left.size == 1 }
        // The leave hands back the same object as the join, not a new participant with the same
        // id.
        assertSame(a.joined[0], a.left[0])
    }

    @Test
    fun aMasterSeatEntersAloneAndReportsTheSeatsComingOccupyingAndGoing() {
        // first listens from the master seat that enters first; second belongs to the seat that
        // joins later.
        val first = Events()
        val master = seat(MasterSeat(TestSupport.config(), room, first))
        TestSupport.await("master entered") { first.masters.size == 1 }
        assertSame(master, first.masters[0])
        // A SubscriberSeat of the same app watches one of the master's shared channels.
        val sharedId = "$room:${CLiveConference.CONFERENCE_SHARED_CHANNEL}0:${master.token}"
        val watcher = seat(SubscriberSeat(TestSupport.config(), sharedId))
        TestSupport.await("shared channel watched") { watcher.remonState == RemonState.COMPLETE }

        val second = Events()
        val other = seat(MasterSeat(TestSupport.config(), room, second))
        val otherId = channelOf(other)
        TestSupport.await("the other seat joins and takes the seat") {
            // occupied must hold exactly one pair: the watched shared seat, taken by the other
            // master's channel id.
            otherId in first.joined && first.occupied == listOf(sharedId to otherId)
        }

        other.close()
        // One close reaches both sides. first hears the leave with the same id, and second's own
        // onClose runs exactly once.
        TestSupport.await("the other seat leaves and closes") { first.left == listOf(otherId) && second.closed == 1 }
    }
}
