/*
 * Joins a region, a security mode and a port, and renders them as a stratum URI.
 */
package net.velvebex.hoodroid.net

data class StratumSelection(
    val region: StratumRegion,
    val security: StratumSecurity,
    val port: Int
) {
    fun toUri(): String {
        val scheme = if (security == StratumSecurity.TLS) "stratum+ssl" else "stratum+tcp"
        return "$scheme://${region.host}:$port"
    }
}
