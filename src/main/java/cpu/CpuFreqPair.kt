package cpu

/** One core's maximum and current frequency, as read from its cpufreq folder. */
data class CpuFreqPair(val maxFreq: Long, val curFreq: Long)
