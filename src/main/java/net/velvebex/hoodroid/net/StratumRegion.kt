/*
 * Names one pool region by id and host, with an optional display label.
 */
package net.velvebex.hoodroid.net

data class StratumRegion(
    val id: String,        // "us-east"
    val host: String,      // "us-east.mining4people.com"
    val label: String? = null
)
