/*
 * Renders a full-width text button in a lazy list that passes the default layout to the caller's
 * onSave callback, which decides what saving means.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item that saves the default dashboard layout when tapped.
@Composable
internal fun LazyItemScope.DashboardCustomizationItemContent(onSave: (DashboardLayout) -> Unit) {
    // The default layout is requested inside the click lambda, so it is fetched on each tap rather
    // than during composition.
    TextButton(
        onClick = { onSave(defaultDashboardLayout()) },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Reset default") }
}
