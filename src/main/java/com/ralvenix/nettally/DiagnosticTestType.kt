/*
 * History stores these names, so renaming one empties loaded history.
 */
package com.ralvenix.nettally

enum class DiagnosticTestType(val label: String) {
    PING("Ping"),
    SPEED("Speed Test"),
    TRACEROUTE("Traceroute"),
    WEB("Web Quality"),
}
