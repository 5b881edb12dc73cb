// A stand-in for the desktop client: it binds an iroh endpoint on the app's ALPN (findable by its
// id through discovery), prints a pairing link for itself, then prints each text the app sends.
package works.bru.client

import computer.iroh.Endpoint
import computer.iroh.EndpointOptions
import computer.iroh.Incoming
import computer.iroh.presetN0
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import works.bru.WakeNotifier

fun main(args: Array<String>) = runBlocking {
    val alpn = WakeNotifier.ALPN.toByteArray()
    val ep = Endpoint.bind(EndpointOptions(preset = presetN0(), alpns = listOf(alpn)))
    val label = URLEncoder.encode(args.getOrNull(0) ?: "Desktop client", "UTF-8").replace("+", "%20")
    println("bru://pair?id=${ep.id()}&label=$label")
    System.out.flush()
    while (true) {
        val incoming = ep.acceptNext() ?: break
        launch { serve(incoming) }
    }
}

// One action per bi stream: "clipboard\n<text>" is printed and answered "ok".
private suspend fun serve(incoming: Incoming) {
    try {
        val conn = incoming.accept()?.connect() ?: return
        val bi = conn.acceptBi()
        val msg = bi.recv().readToEnd(1_000_000u).decodeToString()
        if (msg.startsWith("clipboard\n")) {
            println("clipboard: " + msg.removePrefix("clipboard\n").replace("\n", "\\n"))
            System.out.flush()
            bi.send().writeAll("ok".toByteArray())
            bi.send().finish()
        }
        conn.closed()
    } catch (e: Exception) {
        System.err.println("client: ${e.message}")
    }
}
