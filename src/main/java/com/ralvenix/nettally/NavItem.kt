package com.ralvenix.nettally

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at file level, so only code in this file can use it.
 */
private data class NavItem(val label: String, val icon: ImageVector)
