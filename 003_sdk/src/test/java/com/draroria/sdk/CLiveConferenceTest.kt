package com.draroria.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/**
 * The Kotlin conference and the seats against the stand-in server. A master reaches COMPLETE only
 * when someone watches its channel, so a SubscriberSeat watches it where a test needs COMPLETE.
 */
@RunWith(RobolectricTestRunner::class)
class CLiveConferenceTest {
    private val opened = ArrayList<RemonClient>()
    private val room = "clive-" + UUID.randomUUID()

    @After
    fun closeAll() {
        TestSupport.closeAll(opened)
    }

    /** A member of the room: what its conference reported. */
    private inner class Member {
        val conference = CLiveConference()
        lateinit var master: CLiveParticipant
        val created = ArrayList<CLiveParticipant>()
        val joined = ArrayList<CLiveParticipant>()
        val left = ArrayList<CLiveParticipant>()

        init {
            conference.create(room, TestSupport.config()) { master = it; opened.add(it) }
                .created { created.add(it) }
                .userJoined { joined.add(it) }
                .userLeaved { left.add(it) }
                .error { }
                .close { }
        }
    }

    private class Events : CLiveSeat.OnRoomEventCallback {
        val masters = ArrayList<CLiveSeat>()
        val joined = ArrayList<String>()
        val left = ArrayList<String>()
        var closed = 0

        override fun onJoined(participantId: String) { joined.add(participantId) }
        override fun onLeaved(participantId: String) { left.add(participantId) }
        override fun onSeatOccupied(seatId: String, participantId: String) {}
        override fun onMasterEntered(master: CLiveSeat) { masters.add(master) }
        override fun onException(exception: RemonException) {}
        override fun onClose() { closed++ }
    }

    /** The client's channel id, once the server has given it one. */
    private fun channelOf(client: RemonClient): String {
        TestSupport.await("a channel") { client.remonState == RemonState.WAIT || client.remonState == RemonState.COMPLETE }
        return client.channelId
    }

    private fun <T : CLiveSeat> seat(seat: T): T {
        opened.add(seat)
        seat.connect()
        return seat
    }

    private fun watch(channelId: String) = seat(SubscriberSeat(TestSupport.config(), channelId))

    @Test
    fun membersJoinAndLeaveTheConference() {
        val a = Member()
        watch(channelOf(a.master))
        TestSupport.await("A created") { a.created.size == 1 }
        assertSame(a.master, a.created[0])

        val b = Member()
        TestSupport.await("A sees B join") { a.joined.size == 1 }
        assertEquals(channelOf(b.master), a.joined[0].chId)

        b.conference.leave()
        TestSupport.await("A sees B leave") { a.left.size == 1 }
        assertSame(a.joined[0], a.left[0])
    }

    @Test
    fun aMasterSeatReportsItsEntryAndTheSeatsComingAndGoing() {
        val first = Events()
        val master = seat(MasterSeat(TestSupport.config(), room, first))
        watch(channelOf(master))
        TestSupport.await("master entered") { first.masters.size == 1 }
        assertSame(master, first.masters[0])

        val second = Events()
        val other = seat(MasterSeat(TestSupport.config(), room, second))
        val otherId = channelOf(other)
        TestSupport.await("the other seat joins") { otherId in first.joined }

        other.close()
        TestSupport.await("the other seat leaves and closes") { first.left == listOf(otherId) && second.closed == 1 }
    }

    @Test
    fun joinsBeforeCompleteAreHeldThenOwnAndRepeatedJoinsAreIgnored() {
        val a = Member()
        val aId = channelOf(a.master)
        // B's join reaches A while A still waits for a viewer; B gets one and completes.
        val b = Member()
        val bId = channelOf(b.master)
        watch(bId)
        TestSupport.await("B complete") { b.master.remonState == RemonState.COMPLETE }
        assertTrue(a.joined.isEmpty())

        // A's fetch at COMPLETE finds B (COMPLETE); the held join is not replayed.
        watch(aId)
        TestSupport.await("A joins B") { a.joined.size == 1 }
        assertEquals(bId, a.joined[0].chId)

        a.conference.onParticipant(CLiveConference.CONFERENCE_EVENT_TYPE_JOIN, aId)
        a.conference.onParticipant(CLiveConference.CONFERENCE_EVENT_TYPE_JOIN, bId)
        assertEquals(1, a.joined.size)
    }
}
