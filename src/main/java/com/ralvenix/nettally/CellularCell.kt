/*
 * One observed cell, with its technology, registration flag, optional dBm, level and two metric
 * lists.
 */
package com.ralvenix.nettally

data class CellularCell(
    val technology: String,
    val registered: Boolean,
    val dbm: Int?,
    val level: Int,
    val identity: List<CellularMetric>,
    val radio: List<CellularMetric>
)
