/*
 * Exercises endpoints, connections, streams, datagrams, the accept stages and protocol handlers.
 * Each test binds a server endpoint with an ALPN and a client endpoint on loopback, then dials the
 * server's own address. The server side accepts in an async coroutine started before the dial, so
 * both sides can make progress inside runBlocking. Every bound endpoint is recorded so the @After
 * hook can shut it down. kindOf turns an expected IrohException into its kind for assertions.
 */
package computer.iroh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Dialing, streams and accepting: two endpoints on loopback through the native stand-in.
class ConnectionTest {
    private val alpn = "test/1".toByteArray()
    /**
     * Filled by bind and drained by shutdown, so endpoints outlive a failing assertion only until
     * the test ends.
     */
    private val endpoints = mutableListOf<Endpoint>()

    /**
     * presetMinimal keeps binding local. alpns lists the protocols the endpoint accepts, and
     * protocols is passed through only for the handler test.
     */
    private suspend fun bind(vararg alpns: ByteArray, protocols: Map<ByteArray, ProtocolCreator>? = null) =
        Endpoint.bind(EndpointOptions(preset = presetMinimal(), alpns = alpns.toList(), protocols = protocols))
            .also { endpoints += it }

    /**
     * Throws AssertionError when the block succeeds. That error is not an IrohException, so it
     * escapes and fails the test instead of returning a kind.
     */
    private suspend fun kindOf(block: suspend () -> Unit): IrohErrorKind =
        try { block(); throw AssertionError("no IrohException") } catch (e: IrohException) { e.kind }

    /**
     * Endpoints that a test already shut down are skipped.
     */
    @After
    fun shutdown() = runBlocking { endpoints.forEach { if (!it.isClosed()) it.shutdown() } }

    @Test
    fun dialAndStreams() = runBlocking {
        val server = bind(alpn)
        val client = bind()
        // acceptNext, accept and connect take the server side through the incoming, accepting and
        // connected stages.
        val accepted = async { server.acceptNext()!!.accept()!!.connect() }
        val conn = client.connect(server.addr(), alpn)
        val peer = accepted.await()
        assertEquals(server.id(), conn.remoteId())
        assertEquals(client.id(), peer.remoteId())
        assertArrayEquals(alpn, peer.alpn())
        assertEquals(Side.CLIENT, conn.side())
        assertEquals(Side.SERVER, peer.side())
        // Each side of one connection has its own stable id.
        assertTrue(conn.stableId() != peer.stableId())

        val bi = conn.openBi()
        // write returns the count it took: 5 for "hello".
        assertEquals(5uL, bi.send().write("hello".toByteArray()))
        bi.send().writeAll(" world".toByteArray())
        bi.send().finish()
        val sbi = peer.acceptBi()
        assertEquals("hello world", String(sbi.recv().readToEnd(100u)))
        // 11 bytes equals 5 from "hello" plus 6 from " world".
        assertEquals(11uL, sbi.recv().bytesRead())
        // Null means the sender finished the stream without a reset.
        assertNull(sbi.recv().receivedReset())
        sbi.send().writeAll("back".toByteArray())
        sbi.send().finish()
        // readExact(2) takes "ba". read(10) then returns the remaining "ck", and the next read
        // gives null at the end of the finished stream.
        assertEquals("ba", String(bi.recv().readExact(2u)))
        assertEquals("ck", String(bi.recv().read(10u)!!))
        assertNull(bi.recv().read(10u))
        assertNull(sbi.send().stopped())

        val uni = conn.openUni()
        uni.setPriority(3)
        assertEquals(3, uni.priority())
        uni.writeAll("abc".toByteArray())
        // The reset code 7 reaches the receiver through receivedReset, whether or not "abc" was
        // read.
        uni.reset(7u)
        assertEquals(7uL, peer.acceptUni().receivedReset())
        val uni2 = peer.openUni()
        uni2.writeAll("x".toByteArray())
        val recv2 = conn.acceptUni()
        assertEquals(recv2.id(), uni2.id())
        // Stopping the receive side with 9 shows up on the sender as stopped() returning 9.
        recv2.stop(9u)
        assertEquals(9uL, uni2.stopped())

        conn.sendDatagram("dg1".toByteArray())
        conn.sendDatagramWait("dg2".toByteArray())
        // The datagrams are read in the order they were sent.
        assertEquals("dg1", String(peer.readDatagram()))
        assertEquals("dg2", String(peer.readDatagram()))
        assertNotNull(conn.maxDatagramSize())
        assertTrue(conn.datagramSendBufferSpace() > 0uL)
        conn.setMaxConcurrentBiStreams(4u)
        conn.setMaxConcurrentUniStreams(4u)
        conn.setReceiveWindow(65536u)
        assertNotNull(conn.rtt())
        val sent = conn.stats()
        val got = peer.stats()
        // Endpoint-wide counters see both datagrams: 2 sent by the client and 2 received by the
        // server.
        assertEquals(2u, client.stats()["datagrams_sent"]!!.value)
        assertEquals(2u, server.stats()["datagrams_received"]!!.value)
        // The 17-byte floor is the 11 bytes of "hello world" plus 6 datagram bytes. UDP totals
        // include packet overhead, so the real value is higher.
        assertTrue(sent.udpTxBytes >= 17L && got.udpRxBytes >= 17L)

        conn.close(3L, "bye".toByteArray())
        // closed() yields the peer's close reason; withTimeout keeps a lost close from hanging the
        // test.
        assertEquals("bye", withTimeout(10_000) { peer.closed() })
        assertEquals("bye", peer.closeReason())
        assertEquals(IrohErrorKind.CLOSED, kindOf { peer.openBi() })
    }

    @Test
    fun streamAndDialFailures() = runBlocking {
        val server = bind(alpn)
        val client = bind()
        // The server only registered "test/1", so the handshake for "other" is rejected.
        assertEquals(IrohErrorKind.ALPN_REJECTED, kindOf { client.connect(server.addr(), "other".toByteArray()) })
        val unknown = EndpointAddr(SecretKey.generate().public(), null, emptyList())
        // A fresh key with no addresses cannot be located, which gives NOT_FOUND.
        assertEquals(IrohErrorKind.NOT_FOUND, kindOf { client.connect(unknown, alpn) })
        // An address that belongs to another id is not the endpoint that was dialled.
        val wrongId = EndpointAddr(SecretKey.generate().public(), null, server.addr().directAddresses())
        assertEquals(IrohErrorKind.CONNECT, kindOf { client.connect(wrongId, alpn) })

        val accepted = async { server.acceptNext()!!.accept()!!.connect() }
        val conn = client.connect(server.addr(), alpn)
        val peer = accepted.await()
        // A receive window of 0 is refused before anything is sent.
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { conn.setReceiveWindow(0u) })
        val s = conn.openUni()
        s.writeAll("toolong".toByteArray())
        s.finish()
        // Seven bytes against a limit of 3 fail with a kind other than CLOSED.
        assertTrue(kindOf { peer.acceptUni().readToEnd(3u) } != IrohErrorKind.CLOSED)
        val s2 = conn.openUni()
        s2.writeAll("ab".toByteArray())
        s2.finish()
        // Only the throw is checked: readExact(3) on a finished 2-byte stream must fail, and its
        // kind is not asserted.
        kindOf { peer.acceptUni().readExact(3u) }
        conn.openUni().writeAll("x".toByteArray())
        // Kept unread to check what an open stream reports after the server shuts down.
        val unfinished = peer.acceptUni()

        // The address is captured before shutdown so the client can dial an endpoint that is gone.
        val closed = server.addr()
        server.shutdown()
        // acceptNext gives null once the endpoint is shut down.
        assertNull(server.acceptNext())
        assertEquals(IrohErrorKind.CLOSED, kindOf { peer.openBi() })
        assertEquals(IrohErrorKind.CLOSED, kindOf { unfinished.receivedReset() })
        assertEquals(IrohErrorKind.CONNECT, kindOf { client.connect(closed, alpn) })
    }

    @Test
    fun acceptStages() = runBlocking {
        val server = bind(alpn)
        val client = bind()
        // connectPending returns a connecting stage that the test completes later with connect.
        val pending = async { client.connectPending(server.addr(), alpn) }
        val incoming = server.acceptNext()!!
        // The incoming local address is the server's first bound socket, and the dialler is on
        // 127.0.0.1.
        assertEquals(server.boundSockets()[0], (incoming.localAddr() as IncomingLocalAddr.Ip).addr)
        assertTrue((incoming.remoteAddr() as IncomingAddr.Ip).addr.startsWith("127.0.0.1:"))
        assertTrue(incoming.remoteAddrValidated())
        val accepting = incoming.accept()!!
        assertArrayEquals(alpn, accepting.alpn())
        val connecting = pending.await()
        assertEquals(server.id(), connecting.remoteId())
        assertArrayEquals(alpn, connecting.alpn())
        // Both sides' connect calls must run together, so the server side is started as async.
        val accepted = async { accepting.connect() }
        val conn = connecting.connect()
        val peer = accepted.await()
        assertEquals(client.id(), peer.remoteId())
        conn.openUni().apply { writeAll("x".toByteArray()); finish() }
        assertEquals("x", String(peer.acceptUni().readToEnd(10u)))

        // retry puts the incoming connection back in the queue.
        val retried = async { client.connect(server.addr(), alpn) }
        // After retry the same dial comes back through acceptNext, and accepting it completes the
        // client's connect.
        server.acceptNext()!!.retry()
        val again = server.acceptNext()!!.accept()!!.connect()
        assertEquals(client.id(), again.remoteId())
        assertEquals(server.id(), retried.await().remoteId())

        // A refused or ignored incoming connection fails on the dialling side.
        val refused = async { kindOf { client.connect(server.addr(), alpn) } }
        server.acceptNext()!!.refuse()
        // Either kind is accepted, because a refusal can surface as a failed handshake or as a
        // closed connection.
        assertTrue(refused.await() in setOf(IrohErrorKind.CONNECT, IrohErrorKind.CLOSED))
        val ignored = async { kindOf { client.connect(server.addr(), alpn) } }
        server.acceptNext()!!.ignore()
        assertTrue(ignored.await() in setOf(IrohErrorKind.CONNECT, IrohErrorKind.CLOSED))
    }

    @Test
    fun protocolHandlersTakeTheirAlpn() = runBlocking {
        val proto = "echo/1".toByteArray()
        val created = CompletableDeferred<Endpoint>()
        val shutDown = CompletableDeferred<Unit>()
        val handler = object : ProtocolHandler {
            // Echoes up to 100 bytes, then waits in closed() so the connection stays up until the
            // client closes it.
            override suspend fun accept(conn: Connection) {
                val bi = conn.acceptBi()
                bi.send().writeAll(bi.recv().readToEnd(100u))
                bi.send().finish()
                conn.closed()
            }
            override suspend fun shutdown() { shutDown.complete(Unit) }
        }
        val creator = object : ProtocolCreator {
            override fun create(endpoint: Endpoint): ProtocolHandler { created.complete(endpoint); return handler }
        }
        // No ALPN is passed directly; the protocols map alone makes the endpoint accept "echo/1".
        val server = bind(protocols = mapOf(proto to creator))
        // create ran during bind and received the server endpoint itself.
        assertEquals(server.id(), created.await().id())
        val client = bind()
        val conn = client.connect(server.addr(), proto)
        val bi = conn.openBi()
        bi.send().writeAll("ping".toByteArray())
        bi.send().finish()
        assertEquals("ping", String(withTimeout(10_000) { bi.recv().readToEnd(100u) }))
        conn.close(0L, "done".toByteArray())
        // Shutting the endpoint down calls the handler's shutdown, which completes shutDown.
        server.shutdown()
        withTimeout(10_000) { shutDown.await() }
    }
}
