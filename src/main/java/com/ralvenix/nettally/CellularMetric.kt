/*
 * One labelled cellular reading, both parts kept as display text.
 */
package com.ralvenix.nettally

data class CellularMetric(val label: String, val value: String)
