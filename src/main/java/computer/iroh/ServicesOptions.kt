/*
 * Holds optional service settings as mutable properties, each nullable and null by default, plus
 * an empty companion for extensions.
 */
package computer.iroh

data class ServicesOptions (
    var apiSecret: kotlin.String? = null, 
    var apiSecretFromEnv: kotlin.Boolean? = null, 
    var sshKeyPem: kotlin.String? = null, 
    var name: kotlin.String? = null, 
    var metricsIntervalMs: kotlin.ULong? = null
) {
    companion object
}
