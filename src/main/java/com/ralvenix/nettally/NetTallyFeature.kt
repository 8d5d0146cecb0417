/*
 * Lists the app's gated features, each pairing a string entitlement key with its required
 * AccessTier.
 */
package com.ralvenix.nettally

enum class NetTallyFeature(
    val entitlementKey: String,
    val tier: AccessTier
) {
    BASIC_DIAGNOSTICS("basic_diagnostics", AccessTier.FREE),
    DEVICE_DISCOVERY("device_discovery", AccessTier.FREE),
    NETWORK_SNAPSHOT("network_snapshot", AccessTier.FREE),
    /**
     * Entries from here down need PRO; those above are FREE.
     */
    ADVANCED_SCAN("advanced_scan", AccessTier.PRO),
    AI_DIAGNOSTICS("ai_diagnostics", AccessTier.PRO),
    EXPORT_REPORTS("export_reports", AccessTier.PRO),
    MONITORING_ALERTS("monitoring_alerts", AccessTier.PRO),
    NETWORK_HISTORY("network_history", AccessTier.PRO)
}
