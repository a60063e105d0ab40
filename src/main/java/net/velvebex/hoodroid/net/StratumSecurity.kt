/*
 * Chooses whether a connection uses TLS or plain TCP.
 */
package net.velvebex.hoodroid.net

enum class StratumSecurity { TLS, PLAINTEXT }
