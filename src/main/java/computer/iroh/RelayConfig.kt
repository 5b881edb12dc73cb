package computer.iroh

/** One relay server. */
data class RelayConfig(val url: String, val quicPort: UShort? = null, val authToken: String? = null)
