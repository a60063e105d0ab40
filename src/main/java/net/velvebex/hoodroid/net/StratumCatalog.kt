/*
 * Holds the regions and port lists read from a catalog, with a timestamp.
 */
package net.velvebex.hoodroid.net

data class StratumCatalog(
    val regions: List<StratumRegion>,
    val ports: StratumPorts,
    val updatedAt: Long = System.currentTimeMillis()
)
