/*
 * Network a diagnostic ran on; save writes a null name as an empty string.
 */
package com.ralvenix.nettally

data class DiagnosticNetworkContext(
    val transport: String,
    val networkName: String?,
)
