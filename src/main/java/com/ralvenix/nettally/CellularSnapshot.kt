/*
 * Point-in-time view of the cellular link and its cells; signalDbm may be null, and updatedAt
 * defaults to the epoch milliseconds at construction.
 */
package com.ralvenix.nettally

data class CellularSnapshot(
    val supported: Boolean,
    val carrier: String,
    val simOperator: String,
    val operatorCode: String,
    val radioTechnology: String,
    val activeDataPath: String,
    val serviceState: String,
    val dataState: String,
    val roaming: Boolean,
    val signalDbm: Int?,
    val signalLevel: Int,
    val radioMetrics: List<CellularMetric>,
    val cells: List<CellularCell>,
    val updatedAt: Long = System.currentTimeMillis()
)
