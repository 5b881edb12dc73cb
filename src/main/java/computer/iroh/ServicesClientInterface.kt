/*
 * Declares the suspend operations that ServicesClient implements over its native object.
 */
package computer.iroh

@Suppress("RedundantVisibilityModifier")
interface ServicesClientInterface {
    suspend fun `name`(): kotlin.String?
    suspend fun `ping`()
    suspend fun `pushMetrics`()
    suspend fun `setName`(`name`: kotlin.String)
    suspend fun `submitNetworkDiagnostics`(`send`: kotlin.Boolean): DiagnosticsSummary
    
    companion object
}
