/*
 * One finished diagnostic run. recordedAt defaults to construction time and decides history order.
 */
package com.ralvenix.nettally

data class DiagnosticTestResult(
    val type: DiagnosticTestType,
    val target: String,
    val status: DiagnosticTestStatus,
    val summary: String,
    val metrics: Map<String, String>,
    val network: DiagnosticNetworkContext,
    val recordedAt: Long = System.currentTimeMillis(),
)
