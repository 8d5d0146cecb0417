/*
 * Draws a channel-spectrum chart of Wi-Fi access points inside a Compose column: a bold title
 * above a canvas that fills the remaining height. The canvas picks its channel axis from the band
 * string in selectedBand, spaces those channels evenly along x, and maps signal strength from -100
 * to -20 dBm onto y. Each access point whose channel is on that axis becomes a filled, outlined
 * hill over its channel, labelled with the start of its SSID. Because selectedBand.value is read
 * inside the draw block, a change to that state redraws the canvas.
 */
package com.ralvenix.nettally

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The access-point list is fixed at construction, so plotting a different set needs a new
 * instance, while band changes arrive through the shared MutableState.
 */
class WifiAnalyzerContent(private val filteredAPs: List<WifiAP>, private val selectedBand: MutableState<String>) {

        @Composable
        fun ColumnScope.Content() {
                Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                        Text(
                                "Channel Spectrum & Interference",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                        )
                        // weight(1f) gives the box, and so the canvas, the height left after the
                        // title.
                        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                                // Colors are picked by the access point's list index modulo five,
                                // so the sixth entry reuses the first color.
                                val apColors = listOf(
                                        Color(0xFF62C6FF), // blue
                                        Color(0xFF6EE7B7), // green
                                        Color(0xFFFBBF24), // yellow
                                        Color(0xFFF472B6), // pink
                                        Color(0xFFA78BFA)  // purple
                                )

                                Canvas(modifier = Modifier.fillMaxSize()) {
                                val width = size.width
                                val height = size.height
                                // padX and padY inset the plot on each side; for a 400 px wide
                                // canvas at density 2, padX is 80 px and graphWidth is 240 px.
                                val padX = 40.dp.toPx()
                                val padY = 20.dp.toPx()
                                val graphWidth = width - (padX * 2)
                                val graphHeight = height - (padY * 2)

                                // Draw X-Axis (Channels)
                                val channels = if (selectedBand.value == "2.4 GHz") {
                                        // Only the exact string "2.4 GHz" selects these 13
                                        // channels; any other value falls through to the 8-channel
                                        // list below.
                                        listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13)
                                } else {
                                        // The gap from 48 to 149 is drawn with the same spacing as
                                        // the other steps, so distance on the axis follows list
                                        // position, not frequency.
                                        listOf(36, 40, 44, 48, 149, 153, 157, 161)
                                }

                                // Draw baseline
                                drawLine(
                                        color = Color(0xFF1F2E45),
                                        start = Offset(padX, height - padY),
                                        end = Offset(width - padX, height - padY),
                                        strokeWidth = 2.dp.toPx()
                                )

                                // Draw tick labels
                                channels.forEachIndexed { index, ch ->
                                        val xPos = padX + (index.toFloat() / (if (channels.size > 1) channels.size - 1 else 1) * graphWidth)
                                        // Ticks are placed by list index: xPos = padX + index /
                                        // (size - 1) * graphWidth, with the size-1 guard avoiding
                                        // division by zero for a single channel. With 13 channels
                                        // and graphWidth 240, channel 7 (index 6) lands 120 px
                                        // right of padX.
                                        drawLine(
                                                color = Color(0xFF1F2E45),
                                                start = Offset(xPos, height - padY),
                                                end = Offset(xPos, height - padY + 5.dp.toPx()),
                                                strokeWidth = 1.dp.toPx()
                                        )
                                        // Text goes through the Android native canvas with a new
                                        // Paint per label; the baseline sits 16 dp below the axis
                                        // so numbers clear the 5 dp ticks.
                                        drawContext.canvas.nativeCanvas.drawText(
                                                "$ch",
                                                xPos,
                                                height - padY + 16.dp.toPx(),
                                                android.graphics.Paint().apply {
                                                        color = android.graphics.Color.parseColor("#8EA0B8")
                                                        textSize = 10.dp.toPx()
                                                        textAlign = android.graphics.Paint.Align.CENTER
                                                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                                                }
                                        )
                                }

                                // Y-axis labels
                                val maxDbm = -20f
                                // yPos = height - padY - (db - minDbm) / (maxDbm - minDbm) *
                                // graphHeight; with graphHeight 160, -60 dBm gives a fraction of
                                // 0.5 and sits 80 px above the baseline.
                                val minDbm = -100f
                                val yLabels = listOf("-30 dBm", "-60 dBm", "-90 dBm")
                                // yLabels is read with the same index as this list, so the two
                                // lists must stay the same length and order.
                                listOf(-30f, -60f, -90f).forEachIndexed { index, db ->
                                        val yPos = height - padY - ((db - minDbm) / (maxDbm - minDbm) * graphHeight)
                                        drawLine(
                                                color = Color(0xFF1F2E45).copy(alpha = 0.5f),
                                                start = Offset(padX, yPos),
                                                end = Offset(width - padX, yPos),
                                                strokeWidth = 1.dp.toPx()
                                        )
                                        // Right-aligned text ends 6 dp left of the plot and is
                                        // shifted down 3 dp to sit near the gridline.
                                        drawContext.canvas.nativeCanvas.drawText(
                                                yLabels[index],
                                                padX - 6.dp.toPx(),
                                                yPos + 3.dp.toPx(),
                                                android.graphics.Paint().apply {
                                                        color = android.graphics.Color.parseColor("#8EA0B8")
                                                        textSize = 8.dp.toPx()
                                                        textAlign = android.graphics.Paint.Align.RIGHT
                                                }
                                        )
                                }

                                // index counts every entry in filteredAPs, including skipped ones,
                                // so an access point's color depends on its list position, not on
                                // how many were drawn.
                                filteredAPs.forEachIndexed { index, ap ->
                                        val chIndex = channels.indexOf(ap.channel)
                                        // An access point whose channel is not in the current axis
                                        // list is not drawn and gets no label.
                                        if (chIndex != -1) {
                                                val xPos = padX + (chIndex.toFloat() / (if (channels.size > 1) channels.size - 1 else 1) * graphWidth)
                                                // Clamping keeps peaks inside the plot: -110 dBm
                                                // draws at the baseline and -10 dBm at the -20 dBm
                                                // top edge.
                                                val normalizedRssi = ap.rssi.coerceIn(minDbm, maxDbm)
                                                val yPos = height - padY - ((normalizedRssi - minDbm) / (maxDbm - minDbm) * graphHeight)

                                                // Draw gaussian lobe (simplified as path hill)
                                                val lobeWidth = if (selectedBand.value == "2.4 GHz") (2f / (channels.size - 1) * graphWidth) else (0.8f / (channels.size - 1) * graphWidth)

                                                // Half-width on the 2.4 GHz axis spans two channel
                                                // steps, on the other axis 0.8 of a step; with
                                                // graphWidth 240 that is 40 px versus about 27.4 px.
                                                val lobePath = Path().apply {
                                                        moveTo(xPos - lobeWidth, height - padY)
                                                        // The curve runs from baseline to baseline with
                                                        // (xPos, yPos) as its control point, so the drawn
                                                        // apex reaches only halfway between the baseline and
                                                        // the RSSI height, at (baseline + yPos) / 2.
                                                        quadraticTo(
                                                                xPos,
                                                                yPos,
                                                                xPos + lobeWidth,
                                                                height - padY
                                                        )
                                                }

                                                // The same path is filled at 15% alpha first and
                                                // then stroked at full color, so the outline draws
                                                // over the fill.
                                                val apColor = apColors[index % apColors.size]
                                                // Draw semi-transparent fill
                                                drawPath(
                                                        path = lobePath,
                                                        color = apColor.copy(alpha = 0.15f)
                                                )
                                                // Draw outline
                                                drawPath(
                                                        path = lobePath,
                                                        color = apColor,
                                                        style = Stroke(width = 2.dp.toPx())
                                                )

                                                // Draw top label (SSID tag)
                                                drawContext.canvas.nativeCanvas.drawText(
                                                        ap.ssid.take(12),
                                                        xPos,
                                                        yPos - 6.dp.toPx(),
                                                        android.graphics.Paint().apply {
                                                                // The SSID is cut to its first 12 characters and
                                                                // centered 6 dp above yPos, the control-point height
                                                                // rather than the drawn apex.
                                                                color = android.graphics.Color.parseColor("#E7EEF8")
                                                                textSize = 8.dp.toPx()
                                                                textAlign = android.graphics.Paint.Align.CENTER
                                                        }
                                                )
                                        }
                                }
                                        }
                        }
                }
        }

}
