package com.ralvenix.nettally

/**
 * recordedAt orders history newest first; metrics are saved as string pairs.
 */
data class DiagnosticTestResult(
    val type: DiagnosticTestType,
    val recordedAt: Long,
    val target: String,
    val summary: String,
    val metrics: Map<String, String>,
    val network: DiagnosticNetworkContext,
)
