/*
 * Defines the app's Material 3 theme from custom dark and light color schemes, rounded shapes and
 * a type scale. NetTallyTheme picks dark or light from the given ThemeMode, following the device's
 * night-mode setting for SYSTEM, and wraps the content in MaterialTheme with these values. Shapes
 * and typography are shared by both modes; only the color scheme changes.
 */
package com.ralvenix.nettally

import android.content.res.Configuration
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the listed roles are overridden; every other role keeps darkColorScheme's default.
 */
private val NetTallyDarkColors = darkColorScheme(
    primary = Color(0xFF68D4FF),
    onPrimary = Color(0xFF002534),
    secondary = Color(0xFF79E7C3),
    tertiary = Color(0xFFFFCB69),
    background = Color(0xFF07111F),
    onBackground = Color(0xFFF0F6FF),
    surface = Color(0xFF101C2E),
    onSurface = Color(0xFFF0F6FF),
    surfaceVariant = Color(0xFF192A43),
    onSurfaceVariant = Color(0xFFA9B9CC),
    error = Color(0xFFF87171),
    outline = Color(0xFF3A506B)
)

/**
 * Overrides the same roles as the dark scheme, so switching modes swaps each customized color.
 */
private val NetTallyLightColors = lightColorScheme(
    primary = Color(0xFF006B91),
    onPrimary = Color.White,
    secondary = Color(0xFF007C5D),
    tertiary = Color(0xFF8A5A00),
    background = Color(0xFFF3F7FC),
    onBackground = Color(0xFF0A1826),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0A1826),
    surfaceVariant = Color(0xFFE6EFF8),
    onSurfaceVariant = Color(0xFF52677A),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFF8095A8)
)

/**
 * Corner radii grow with each size step, from 10 to 32 dp.
 */
private val NetTallyShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * Styles not listed here keep Material's defaults.
 */
private val NetTallyTypography = Typography(
    displaySmall = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
    titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
)

@Composable
fun NetTallyTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit
) {
    // Reading LocalConfiguration lets this recompose when the system night mode changes.
    val configuration = LocalConfiguration.current
    // Masks uiMode down to its night bits; a night-yes configuration gives true, while night-no or
    // undefined gives false.
    val systemDark = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    // This when is used as a value, so it must cover every ThemeMode, and a new mode will not
    // compile until it is handled here.
    val darkTheme = when (mode) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // The shared shapes and type scale apply in both modes; only colorScheme depends on darkTheme.
    MaterialTheme(
        colorScheme = if (darkTheme) NetTallyDarkColors else NetTallyLightColors,
        shapes = NetTallyShapes,
        typography = NetTallyTypography,
        content = content
    )
}
