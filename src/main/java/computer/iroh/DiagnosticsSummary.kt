package computer.iroh

/** What submitNetworkDiagnostics reports about the endpoint. */
data class DiagnosticsSummary(
    val endpointId: String,
    val directAddrs: List<String>,
    val irohVersion: String,
    val irohServicesVersion: String,
    val hasNetReport: Boolean,
    val upnp: Boolean?,
    val pcp: Boolean?,
    val natPmp: Boolean?,
)
