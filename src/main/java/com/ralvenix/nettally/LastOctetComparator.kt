/*
 * Orders discovered devices by the number after the last dot in their IP, with unparsable values
 * treated as 0.
 */
package com.ralvenix.nettally

class LastOctetComparator : Comparator<DiscoveredDevice> {
    override fun compare(a: DiscoveredDevice, b: DiscoveredDevice): Int {
        val octetA = a.ip.substringAfterLast(".").toIntOrNull() ?: 0
        val octetB = b.ip.substringAfterLast(".").toIntOrNull() ?: 0
        return octetA.compareTo(octetB)
    }
}
