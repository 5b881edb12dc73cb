package works.bru

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import computer.iroh.Endpoint
import computer.iroh.EndpointAddr
import computer.iroh.EndpointId
import computer.iroh.EndpointOptions
import computer.iroh.SecretKey
import computer.iroh.presetN0

/**
 * Sends actions to the paired client over iroh, with the app's own identity.
 * An action is one bi stream on [ALPN]: UTF-8 "<action>\n<payload>", answered by "ok".
 */
class WakeNotifier(private val context: Context) {
    /** True only when the client confirms; not paired, unreachable or any failure gives false. */
    suspend fun sendClipboard(text: String): Boolean {
        val prefs = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        return try {
            val p = prefs.getString(MainActivity.KEY_LINK, null)?.let { Pairing.parse(it) } ?: return false
            val ep = Endpoint.bind(EndpointOptions(preset = presetN0(), secretKey = secretKey(prefs)))
            try {
                val conn = ep.connect(EndpointAddr(EndpointId.fromString(p.peerId), null, emptyList()), ALPN.toByteArray())
                val bi = conn.openBi()
                bi.send().writeAll("clipboard\n$text".toByteArray())
                bi.send().finish()
                bi.recv().readToEnd(16u).decodeToString() == "ok"
            } finally {
                ep.shutdown()
            }
        } catch (e: Exception) {
            false
        }
    }

    // The 32-byte seed, generated on first use and kept in the app's preferences.
    private fun secretKey(prefs: SharedPreferences): ByteArray {
        prefs.getString(KEY_SECRET, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val seed = SecretKey.generate().use { it.toBytes() }
        prefs.edit().putString(KEY_SECRET, Base64.encodeToString(seed, Base64.NO_WRAP)).commit()
        return seed
    }

    companion object {
        const val ALPN = "bru/clipboard/1"
        private const val KEY_SECRET = "secret_key"
    }
}
