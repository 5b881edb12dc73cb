package computer.iroh

/** One endpoint counter with its description. */
data class CounterStats(val value: UInt, val description: String)
