package works.bru

import android.net.Uri
import computer.iroh.EndpointId
import computer.iroh.IrohException

/**
 * A pairing with the client, read from a link `bru://pair?id=<64-hex endpoint id>&label=<label>`.
 */
class Pairing(val label: String, val peerId: String) {
    companion object {
        /** Gives null for another scheme or host, or when the id is missing or not an endpoint id. */
        fun parse(link: String): Pairing? {
            val uri = Uri.parse(link)
            if (uri.scheme != "bru" || uri.host != "pair" || !uri.isHierarchical) return null
            val id = uri.getQueryParameter("id") ?: return null
            val peerId = try {
                EndpointId.fromString(id).use { it.toString() }
            } catch (e: IrohException) {
                return null
            }
            return Pairing(uri.getQueryParameter("label").orEmpty(), peerId)
        }

        fun shortId(peerId: String): String = EndpointId.fromString(peerId).use { it.fmtShort() }
    }
}
