/*
 * Lists the port numbers offered with TLS and without it.
 */
package net.velvebex.hoodroid.net

data class StratumPorts(
    val tls: List<Int>,
    val plain: List<Int>
)
