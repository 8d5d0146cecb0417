package com.ralvenix.nettally

import java.net.Inet6Address

object HostDns {
    /**
     * RFC 5952 text: lowercase hex without leading zeros, the longest run of two or more zero
     * groups (the first on a tie) written as "::", and no scope suffix.
     */
    fun toPrettyAddress(address: Inet6Address): String {
        val bytes = address.address
        val groups = IntArray(8) { ((bytes[it * 2].toInt() and 0xFF) shl 8) or (bytes[it * 2 + 1].toInt() and 0xFF) }
        var bestStart = -1
        var bestLength = 0
        var index = 0
        while (index < 8) {
            if (groups[index] != 0) { index++; continue }
            val start = index
            while (index < 8 && groups[index] == 0) index++
            if (index - start > bestLength) { bestStart = start; bestLength = index - start }
        }
        if (bestLength < 2) return groups.joinToString(":") { Integer.toHexString(it) }
        val head = groups.take(bestStart).joinToString(":") { Integer.toHexString(it) }
        val tail = groups.drop(bestStart + bestLength).joinToString(":") { Integer.toHexString(it) }
        return "$head::$tail"
    }
}
