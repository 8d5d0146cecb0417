/*
 * A host found on the network, flagged if gateway or this device.
 */
package com.ralvenix.nettally

data class DiscoveredDevice(
    val name: String,
    val ip: String,
    val isGateway: Boolean,
    val isCurrentDevice: Boolean
)
