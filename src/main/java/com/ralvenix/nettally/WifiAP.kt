package com.ralvenix.nettally

/**
 * One access point from a Wi-Fi scan; frequency (MHz) tells its band.
 */
data class WifiAP(val ssid: String, val channel: Int, val rssi: Float, val frequency: Int)
