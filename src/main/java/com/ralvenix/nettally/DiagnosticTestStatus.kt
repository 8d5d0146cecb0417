package com.ralvenix.nettally

/**
 * Saved by name with each history entry.
 */
enum class DiagnosticTestStatus { SUCCESS, WARNING, CANCELED }
