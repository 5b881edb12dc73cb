/*
 * Tests the callback watchers on connections and endpoints by having each callback send into an
 * unlimited Channel, then reading with next, which fails after 10 seconds instead of hanging.
 * pathsAndPathEvents connects two minimal endpoints over loopback and follows their one path from
 * Opened and Selected to Closed. addressRelayAndNetworkWatchers edits one endpoint's external
 * addresses and relays and reads the notifications that follow. Watchers are registered before the
 * changes they must report, and stop is checked by making a further change and finding the channel
 * empty.
 */
package computer.iroh

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Watching paths, path events, addresses, the home relay and network changes.
class WatchTest {
    private val alpn = "test/1".toByteArray()

    /**
     * receive suspends until a callback sends; withTimeout throws after 10 000 ms, so a missing
     * event fails the test.
     */
    private suspend fun <T> Channel<T>.next(): T = withTimeout(10_000) { receive() }

    @Test
    fun pathsAndPathEvents() = runBlocking {
        val server = Endpoint.bind(EndpointOptions(preset = presetMinimal(), alpns = listOf(alpn)))
        val client = Endpoint.bind(EndpointOptions(preset = presetMinimal()))
        // Started with async so the server accepts while the client connects below; !! fails the
        // test if an accept step yields null.
        val accepted = async { server.acceptNext()!!.accept()!!.connect() }
        val conn = client.connect(server.addr(), alpn)
        val peer = accepted.await()

        // Over loopback with no relay there is exactly one path: selected, over IP and aimed at
        // the server's bound socket.
        val path = conn.paths().single()
        assertTrue(path.isSelected && path.isIp && !path.isRelay)
        assertEquals(server.boundSockets()[0], path.remoteAddr)

        val snapshots = Channel<List<PathSnapshot>>(Channel.UNLIMITED)
        // The first snapshot is read without any change being made, so the watcher reports the
        // current paths on start.
        val watch = conn.watchPaths(object : PathChangeCallback {
            override suspend fun onChange(paths: List<PathSnapshot>) { snapshots.send(paths) }
        })
        assertEquals(path.remoteAddr, snapshots.next().single().remoteAddr)
        watch.stop()

        val events = Channel<PathEvent>(Channel.UNLIMITED)
        // This watcher stays running: it must report Opened then Selected for the existing path,
        // then Closed after conn.close.
        conn.watchPathEvents(object : PathEventCallback {
            override suspend fun onEvent(event: PathEvent) { events.send(event) }
        })
        assertTrue(events.next() is PathEvent.Opened)
        assertTrue(events.next() is PathEvent.Selected)
        // A 3-byte datagram is sent and read by the peer, so the closed path's stats must count at
        // least 3 bytes sent over UDP.
        conn.sendDatagram("abc".toByteArray())
        peer.readDatagram()
        // Closes with error code 0 and a reason.
        conn.close(0L, "end".toByteArray())
        val closed = events.next() as PathEvent.Closed
        assertEquals(path.remoteAddr, closed.remoteAddr)
        assertTrue(closed.lastStats.udpTxBytes >= 3uL)
        server.shutdown()
        client.shutdown()
    }

    @Test
    fun addressRelayAndNetworkWatchers() = runBlocking {
        val urls = listOf("https://a.test.invalid/", "https://b.test.invalid/")
        val ep = Endpoint.bind(EndpointOptions(preset = presetMinimal(), relayMode = RelayMode.customFromUrls(urls)))
        val addrs = Channel<EndpointAddr>(Channel.UNLIMITED)
        val relays = Channel<List<String>>(Channel.UNLIMITED)
        val changes = Channel<Unit>(Channel.UNLIMITED)
        val addrWatch = ep.watchAddr(object : AddrChangeCallback {
            override suspend fun onChange(addr: EndpointAddr) { addrs.send(addr) }
        })
        ep.watchHomeRelay(object : HomeRelayCallback {
            override suspend fun onChange(relayUrls: List<String>) { relays.send(relayUrls) }
        })
        ep.watchNetworkChange(object : NetworkChangeCallback {
            override suspend fun onChange() { changes.send(Unit) }
        })
        // The home relay watcher first reports a list starting with urls[0].
        assertEquals(urls[0], relays.next()[0])

        // Adding an external address must fire both the address watcher and the network-change
        // watcher.
        ep.addExternalAddr("127.0.0.4:6000")
        assertTrue("127.0.0.4:6000" in addrs.next().directAddresses())
        changes.next()
        // Removing the home relay makes urls[1] first in the next list.
        ep.removeRelay(urls[0])
        assertEquals(urls[1], relays.next()[0])

        // A stopped watch hears nothing more.
        addrWatch.stop()
        // The network-change watcher still fires, showing the removal happened, and the 300 ms
        // delay gives a late address callback time to arrive before the empty check.
        ep.removeExternalAddr("127.0.0.4:6000")
        changes.next()
        delay(300)
        assertTrue(addrs.tryReceive().isFailure)
        ep.shutdown()
    }
}
