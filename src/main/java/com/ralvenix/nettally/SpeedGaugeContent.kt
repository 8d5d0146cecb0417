/*
 * Renders a horseshoe speedometer card for a network speed test with Jetpack Compose: a Canvas
 * draws the track, a gradient fill, tick marks and a needle, and a text column shows the speed and
 * a phase label. Both gauge pieces are driven by one value. getSpeedFraction maps the animated
 * speed to a 0..1 fraction, and that fraction sets both the fill sweep and the needle angle.
 * Reading animatedSpeed and currentPhase inside the composable means a change to either state
 * redraws the gauge.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds the two state objects and exposes the card body through invoke, so an instance can be
 * called like a composable function.
 */
internal class SpeedGaugeContent(
    private val animatedSpeed: State<Float>,
    private val currentPhase: MutableState<String>
) {
    // Content of the speed gauge card
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // Reading through the delegate inside composition subscribes this content to the animated
        // value, so each animation frame recomposes and redraws.
        val speedValue by animatedSpeed
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp), contentAlignment = Alignment.Center) {
            // The canvas is square, so using only its width for the radius below is enough.
            Canvas(modifier = Modifier.size(240.dp)) {
                val strokeWidth = 14.dp.toPx()
                val center = Offset(this.size.width / 2f, this.size.height / 2f)
                val canvasWidth = this.size.width
                // Arc starts at 135° and sweeps 270° (a horseshoe)
                val arcSweep = 270f
                val startAngle = 135f
                // Dynamic Radius to ensure track fits completely inside Canvas bounds
                val radius = (canvasWidth - strokeWidth) / 2f
                // Together with arcSize, this gives the square bounding box that drawArc inscribes
                // its oval in. A square makes the oval a circle of this radius.
                val arcTopLeft = Offset(center.x - radius, center.y - radius)
                val arcSize = Size(radius * 2f, radius * 2f)

                // Background Track (Dark faint arc)
                drawArc(
                    color = Color(0xFF1F2E45).copy(alpha = 0.5f),
                    startAngle = startAngle,
                    sweepAngle = arcSweep,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round
                    )
                )

                // Active Filled Track (Gradient fill)
                val normalizedSpeed = getSpeedFraction(speedValue)
                // For example, 250 Mbps gives a fraction of 0.25 and a 67.5° fill. Speeds of 1000
                // Mbps or more fill all 270°.
                val targetSweep = normalizedSpeed * arcSweep

                // With a speed of zero or below, the fraction clamps to 0, so no fill arc is drawn
                // and only the background track shows.
                if (targetSweep > 0f) {
                    // The sweep gradient wraps its colours around the full circle about the
                    // centre. A point's colour depends on its angle, not on how long the fill is.
                    drawArc(
                        brush = Brush.sweepGradient(
                            listOf(
                                Color(0xFF62C6FF),
                                Color(0xFF6EE7B7),
                                Color(0xFF62C6FF)
                            ),
                            center = center
                        ),
                        startAngle = startAngle,
                        sweepAngle = targetSweep,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        style = Stroke(
                            width = strokeWidth,
                            cap = StrokeCap.Round
                        )
                    )
                }

                // Perimeter Notch Ticks around the arc
                val tickIntervals = 10
                // The inclusive range gives 11 ticks, one at each end of the arc and one every 27°
                // between them.
                for (i in 0..tickIntervals) {
                    // In Compose, angles run clockwise from the 3 o'clock direction. Tick 0 sits
                    // at 135° (lower left) and tick 10 at 405°, which is the same as 45° (lower
                    // right).
                    val angleDeg = startAngle + (i.toFloat() / tickIntervals) * arcSweep
                    val angleRad = Math.toRadians(angleDeg.toDouble())
                    
                    // begin point (10dp inside the track)
                    val startPoint = Offset(
                        x = center.x + (radius - 10.dp.toPx()) * cos(angleRad).toFloat(),
                        y = center.y + (radius - 10.dp.toPx()) * sin(angleRad).toFloat()
                    )
                    // end point (on the track's center line)
                    val endPoint = Offset(
                        x = center.x + radius * cos(angleRad).toFloat(),
                        y = center.y + radius * sin(angleRad).toFloat()
                    )
                    
                    // Ticks are drawn after both arcs, so they stay visible on top of the gradient
                    // fill.
                    drawLine(
                        color = Color(0xFF8EA0B8).copy(alpha = 0.6f),
                        start = startPoint,
                        end = endPoint,
                        strokeWidth = 2.dp.toPx()
                    )
                }

                // Draw the needle pointing at the current speed angle, plus its hub
                val currentAngleDeg = startAngle + normalizedSpeed * arcSweep
                val currentAngleRad = Math.toRadians(currentAngleDeg.toDouble())
                // With a 240 dp canvas and a 14 dp stroke, the radius is 113 dp, so the needle
                // reaches 93 dp and stops short of the tick marks.
                val needleLength = radius - 20.dp.toPx()
                val needleTip = Offset(
                    x = center.x + needleLength * cos(currentAngleRad).toFloat(),
                    y = center.y + needleLength * sin(currentAngleRad).toFloat()
                )
                
                // Red needle from the centre to the tip at the speed angle. For 250 Mbps, that
                // angle is 135 + 67.5 = 202.5°.
                drawLine(
                    color = Color(0xFFEF4444),
                    start = center,
                    end = needleTip,
                    strokeWidth = 4.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // The hub is drawn last, so it covers the needle's root at the centre.
                drawCircle(
                    color = Color(0xFFEF4444),
                    radius = 8.dp.toPx(),
                    center = center
                )
            }

            // Central Text (Speed Value)
            Column(
                modifier = Modifier.padding(top = 100.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale. For
                // example, 87.46 shows as "87.5". The text shows the raw speed, so it can exceed
                // 1000 even though the needle is pinned.
                Text(
                    text = String.format(Locale.US, "%.1f", speedValue),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Mbps",
                    color = Color(0xFF8EA0B8),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // Maps the phase string to a status label. The matching is exact and
                // case-sensitive, and any other value leaves the label empty.
                val phaseText = when (currentPhase.value) {
                    "Idle" -> "Ready"
                    "Ping" -> "Measuring Ping..."
                    "Download" -> "Testing Download..."
                    "Upload" -> "Testing Upload..."
                    "Done" -> "Test Completed"
                    else -> ""
                }
                Text(
                    text = phaseText,
                    color = Color(0xFF62C6FF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * The gauge's scale runs linearly from 0 to 1000 Mbps; faster results pin the needle at the end.
 */
fun getSpeedFraction(speedMbps: Float): Float = (speedMbps / 1000f).coerceIn(0f, 1f)
