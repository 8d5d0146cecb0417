package com.ralvenix.licensing

/**
 * The entitlement read from a verified token; online is true only right after the server sent it.
 */
data class LicenseState(
    val plan: String,
    val features: Set<String>,
    val expiresAtEpochSeconds: Long,
    val online: Boolean,
)
