package com.ralvenix.nettally

/**
 * tlsHandshakeMs is null for plain HTTP.
 */
data class WebQualityResult(
    val responseCode: Int,
    val dnsMs: Long,
    val tcpMs: Long,
    val tlsHandshakeMs: Long?,
    val timeToFirstByteMs: Long,
    val totalMs: Long,
    val bytesDownloaded: Long,
)
