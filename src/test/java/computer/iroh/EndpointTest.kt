/*
 * Exercises the iroh Endpoint API in coroutines: binding from options or from a builder with
 * presets, editing external addresses and relays, and driving a ServicesClient over an endpoint.
 * Errors are checked by kind, not message, through kindOf, which turns a thrown IrohException into
 * its IrohErrorKind. Discovery checks pair an endpoint that publishes with a looker bound by a
 * preset that resolves ids, then compare what remoteAddr returns. Most tests bind on loopback or
 * on port 0 and shut their endpoints down at the end.
 */
package computer.iroh

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// Endpoints, relays and services, through UniffiLib and the native stand-in.
class EndpointTest {
    /**
     * ALPN the endpoints are bound with; bindByOptions later replaces an endpoint's list with this
     * one plus a second protocol.
     */
    private val alpn = "test/1".toByteArray()

    /**
     * Returns the kind of the IrohException that block throws; if block returns normally, the
     * AssertionError thrown inside try is not caught by the IrohException clause, so it escapes
     * and fails the test.
     */
    private suspend fun kindOf(block: suspend () -> Unit): IrohErrorKind =
        try { block(); throw AssertionError("no IrohException") } catch (e: IrohException) { e.kind }

    @Test
    fun bindByOptions() = runBlocking {
        // A fixed secret key, the minimal preset and disabled relays give a known id and an
        // address holding only the bound loopback socket.
        val key = SecretKey.generate()
        val ep = Endpoint.bind(EndpointOptions(preset = presetMinimal(), bindAddr = "127.0.0.1:0",
            secretKey = key.toBytes(), alpns = listOf(alpn), relayMode = RelayMode.disabled()))
        // The id is the public half of the supplied key, and the secret key reads back byte for
        // byte.
        assertEquals(key.public(), ep.id())
        assertArrayEquals(key.toBytes(), ep.secretKey().toBytes())
        // Binding port 0 lets the OS pick the port, so exactly one socket is expected and only its
        // host prefix is checked.
        val sock = ep.boundSockets().single()
        assertTrue(sock.startsWith("127.0.0.1:"))
        val addr = ep.addr()
        assertEquals(ep.id(), addr.id())
        assertEquals(listOf(sock), addr.directAddresses())
        // There is no relay url because relays are disabled.
        assertNull(addr.relayUrl())
        ep.online()
        ep.setAlpns(listOf(alpn, "test/2".toByteArray()))

        // An external address joins the direct addresses; removing it returns true once and false
        // for the now absent entry, and the list goes back to the bound socket alone.
        ep.addExternalAddr("127.0.0.2:4000")
        assertTrue("127.0.0.2:4000" in ep.addr().directAddresses())
        assertTrue(ep.removeExternalAddr("127.0.0.2:4000"))
        assertFalse(ep.removeExternalAddr("127.0.0.2:4000"))
        assertEquals(listOf(sock), ep.addr().directAddresses())
        // A string without host and port is refused with INVALID_ARGUMENT.
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { ep.addExternalAddr("nowhere") })
        assertTrue(ep.stats().isNotEmpty())

        // The minimal preset neither publishes nor looks up ids.
        assertNull(ep.remoteAddr(ep.id()))
        // isClosed turns true only after shutdown.
        assertFalse(ep.isClosed())
        ep.shutdown()
        assertTrue(ep.isClosed())
    }

    @Test
    fun bindByBuilderAndPresets() = runBlocking {
        val key = SecretKey.generate()
        // applyN0 enables the default relays, so the bound address below carries a relay url.
        val b = EndpointBuilder()
        b.applyN0()
        b.secretKey(key.toBytes())
        b.alpns(listOf(alpn))
        b.bindAddr("127.0.0.1:0")
        val n0 = b.bind()
        assertEquals(key.public(), n0.id())
        assertNotNull(n0.addr().relayUrl())

        // presetN0DisableRelay still resolves ids: looker's remoteAddr for n0 returns the same
        // direct addresses n0 reports for itself.
        val looker = Endpoint.bind(EndpointOptions(preset = presetN0DisableRelay()))
        assertEquals(n0.addr().directAddresses(), looker.remoteAddr(n0.id())!!.directAddresses())

        // Turning relays off does not stop publishing, since looker still finds noRelay.
        val noRelay = EndpointBuilder().apply { applyN0DisableRelay(); relayMode(RelayMode.disabled()) }.bind()
        assertNull(noRelay.addr().relayUrl())
        assertNotNull(looker.remoteAddr(noRelay.id()))

        // A Preset written in Kotlin is applied to the builder before the options.
        var applied = 0
        // applied counts calls so the test can show bind ran the Kotlin preset exactly once.
        val custom = object : Preset {
            override fun apply(builder: EndpointBuilder) { applied++; builder.applyN0DisableRelay() }
        }
        val fromKotlin = Endpoint.bind(EndpointOptions(preset = custom, alpns = listOf(alpn)))
        assertEquals(1, applied)
        assertNull(fromKotlin.addr().relayUrl())
        assertNotNull(looker.remoteAddr(fromKotlin.id()))
        assertNotNull(Endpoint.bind(EndpointOptions(preset = presetN0())).addr().relayUrl())

        // The minimal preset does not publish, so looker resolves nothing for it.
        val minimal = EndpointBuilder().apply { applyMinimal() }.bind()
        assertNull(minimal.addr().relayUrl())
        assertNull(looker.remoteAddr(minimal.id()))

        // Once n0 shuts down, looking it up yields null.
        n0.shutdown()
        assertNull(looker.remoteAddr(n0.id()))
        listOf(looker, noRelay, fromKotlin, minimal).forEach { it.shutdown() }
    }

    @Test
    fun badBindSettingsAreRefused() = runBlocking {
        val b = EndpointBuilder()
        // Bind addresses need a literal IP and port: a host name and a three-part address both
        // give INVALID_ARGUMENT, as does a 5-byte secret key.
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { b.bindAddr("localhost") })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { b.secretKey(ByteArray(5)) })
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { Endpoint.bind(EndpointOptions(bindAddr = "1.2.3")) })
        // Binding a second endpoint on the socket taken already holds fails in the OS, which
        // surfaces as IO rather than INVALID_ARGUMENT.
        val taken = Endpoint.bind(EndpointOptions(preset = presetMinimal()))
        assertEquals(IrohErrorKind.IO, kindOf {
            Endpoint.bind(EndpointOptions(preset = presetMinimal(), bindAddr = taken.boundSockets()[0]))
        })
        taken.shutdown()
    }

    @Test
    fun relayModesAndMaps() = runBlocking {
        // disabled has no map, while the default and staging modes both have non-empty maps that
        // differ.
        assertNull(RelayMode.disabled().relayMap())
        val def = RelayMode.defaultMode().relayMap()!!.urls()
        val staging = RelayMode.staging().relayMap()!!.urls()
        assertTrue(def.isNotEmpty() && staging.isNotEmpty() && def != staging)

        // RelayMap is keyed by url: two inserts give len 2, get returns the equal config for a
        // present url and null otherwise, and remove is true once then false.
        val map = RelayMap.empty()
        assertTrue(map.isEmpty())
        map.insert(RelayConfig("https://relay.test.invalid/", 7842u.toUShort(), "token"))
        map.insert(RelayConfig("https://other.test.invalid/"))
        assertEquals(2uL, map.len())
        assertTrue(map.contains("https://relay.test.invalid/"))
        assertEquals(RelayConfig("https://relay.test.invalid/", 7842u.toUShort(), "token"), map.get("https://relay.test.invalid/"))
        assertNull(map.get("https://none.test.invalid/"))
        assertTrue(map.remove("https://other.test.invalid/"))
        assertFalse(map.remove("https://other.test.invalid/"))
        // After other is removed, a custom mode built from the map lists only the remaining url.
        assertEquals(listOf("https://relay.test.invalid/"), RelayMode.custom(map).relayMap()!!.urls())
        val urls = listOf("https://a.test.invalid/", "https://b.test.invalid/")
        // fromUrls keeps the urls in the given order.
        assertEquals(urls, RelayMap.fromUrls(urls).urls())
        assertEquals(urls, RelayMode.customFromUrls(urls).relayMap()!!.urls())
        // One unparsable url fails the whole map with INVALID_ARGUMENT.
        assertEquals(IrohErrorKind.INVALID_ARGUMENT, kindOf { RelayMap.fromUrls(listOf("not a url")) })

        // The home relay is the first relay while relays are on; relays can be added and removed.
        val ep = Endpoint.bind(EndpointOptions(preset = presetMinimal(), relayMode = RelayMode.customFromUrls(urls)))
        // Removing the home relay promotes the next: a is home, then b; after c is inserted and b
        // removed, c is home.
        assertEquals(urls[0], ep.addr().relayUrl())
        assertTrue(ep.removeRelay(urls[0]))
        assertFalse(ep.removeRelay(urls[0]))
        assertEquals(urls[1], ep.addr().relayUrl())
        ep.insertRelay(RelayConfig("https://c.test.invalid/"))
        assertTrue(ep.removeRelay(urls[1]))
        assertEquals("https://c.test.invalid/", ep.addr().relayUrl())
        ep.shutdown()
    }

    @Test
    fun servicesClient() = runBlocking {
        // The external address added here must appear among the direct addresses in the
        // diagnostics summary.
        val ep = Endpoint.bind(EndpointOptions(preset = presetMinimal()))
        ep.addExternalAddr("127.0.0.3:5000")
        // The name given in the options is read back, and setName replaces it.
        val client = ServicesClient.create(ep, ServicesOptions(name = "phone"))
        assertEquals("phone", client.name())
        client.setName("laptop")
        assertEquals("laptop", client.name())
        client.ping()
        client.pushMetrics()
        val summary = client.submitNetworkDiagnostics(false)
        assertEquals(ep.id().toString(), summary.endpointId)
        // Both lists are sorted so that only their contents, not their order, are compared.
        assertEquals(ep.addr().directAddresses().sorted(), summary.directAddrs.sorted())
        assertTrue(summary.irohVersion.isNotEmpty())
        // Options without a name give a client whose name is null.
        assertNull(ServicesClient.create(ep, ServicesOptions()).name())
        ep.shutdown()
        // After its endpoint shuts down, ping and pushMetrics on the client fail with CLOSED.
        assertEquals(IrohErrorKind.CLOSED, kindOf { client.ping() })
        assertEquals(IrohErrorKind.CLOSED, kindOf { client.pushMetrics() })
    }
}
