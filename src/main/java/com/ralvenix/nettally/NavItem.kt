package com.ralvenix.nettally

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the app's bottom bar can use it.
 */
internal data class NavItem(val label: String, val icon: ImageVector)
