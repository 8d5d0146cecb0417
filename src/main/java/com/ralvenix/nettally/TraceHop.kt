package com.ralvenix.nettally

/**
 * address and latencyMs are null for a hop that did not answer.
 */
data class TraceHop(val number: Int, val address: String?, val latencyMs: Double?)
