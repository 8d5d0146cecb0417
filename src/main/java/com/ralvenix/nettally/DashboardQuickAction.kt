/*
 * Dashboard quick actions. Labels are display text, while DashboardLayoutStore saves the constant
 * names.
 */
package com.ralvenix.nettally

enum class DashboardQuickAction(val label: String) {
    SPEED_TEST("Speed Test"),
    SCAN_DEVICES("Scan Devices"),
    SMART_DIAGNOSTIC("Smart Diagnostic"),
    WIFI_ANALYZER("WiFi Analyzer"),
    WEB_QUALITY("Web Quality"),
    TRACEROUTE("Traceroute"),
    TEST_HISTORY("Test History"),
    CELLULAR_DIAGNOSTICS("Cellular Diagnostics"),
}
