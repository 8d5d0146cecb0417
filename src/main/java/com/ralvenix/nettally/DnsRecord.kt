/*
 * One DNS answer: its record type and its value as text.
 */
package com.ralvenix.nettally

data class DnsRecord(val type: String, val value: String)
