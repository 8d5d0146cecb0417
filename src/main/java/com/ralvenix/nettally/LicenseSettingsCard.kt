/*
 * Renders a settings card that lets the user activate, refresh or remove this device's license
 * through TallyLicenseClient, and shows the resulting plan. The client is built once from the
 * three private constants, and its currentState() seeds a nullable LicenseState. Null selects the
 * key-entry form; non-null selects the plan details and the refresh and remove buttons. Activate
 * and refresh run their client call on the IO dispatcher and write the returned state back. Remove
 * calls clearActivation directly inside the click handler. All three report through one message
 * string plus an error flag, and a shared busy flag disables buttons while a launched request is
 * running.
 */
package com.ralvenix.nettally

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvenix.licensing.LicenseState
import com.ralvenix.licensing.TallyLicenseClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Server address, product identifier and PEM public key handed to the client constructor; since
 * the client is remembered, these are read only when it is first built.
 */
private const val LICENSE_BASE_URL = "https://license.vendor.example"
private const val LICENSE_PRODUCT_KEY = "nettally"
private val LICENSE_PUBLIC_KEY =
    "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEH3V4Ai2kF6+2SSZqxBjSoaGRVL4J\ndW8eOT8ef9YKM1GHIFo3t0eECTgcsjK941npI3C4sYoszjnM0zQlCQPpDQ==\n-----END PUBLIC KEY-----"

@Composable
fun LicenseSettingsCard() {
    val context = LocalContext.current
    // remember with no key creates the client once and keeps it across recompositions, so every
    // handler below talks to the same instance.
    val client = remember {
        TallyLicenseClient(
            context = context,
            baseUrl = LICENSE_BASE_URL,
            productKey = LICENSE_PRODUCT_KEY,
            publicKeyPem = LICENSE_PUBLIC_KEY,
        )
    }
    // Keyed on context, so the package lookup repeats only if the context object changes; a null
    // versionName becomes "unknown".
    val currentAppVersion = remember(context) { context.appVersionName() }
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    // Read synchronously during first composition; afterwards only the activate, refresh and
    // remove handlers replace it.
    var state by remember { mutableStateOf(client.currentState()) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }
    // Set to true before a request is launched and back to false after it finishes, so buttons
    // gated on !busy cannot start a second overlapping request.
    var busy by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied into a local val because a delegated var cannot be smart cast; this lets the
            // else branch use current as non-null.
            val current = state
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    // Worked example: plan "pro" gives header "NetTally Pro" and badge "PRO",
                    // while a null state or null plan gives "Free" and "FREE". Locale.ROOT keeps
                    // the casing the same regardless of device language.
                    Text(
                        "NetTally ${
                            current?.plan?.replaceFirstChar { it.uppercase(Locale.ROOT) } ?: "Free"
                        }",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                    Text(
                        if (current == null) "Core diagnostics are available without a license."
                        else "Signed entitlement verified on this device.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    current?.plan?.uppercase(Locale.ROOT) ?: "FREE",
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }

            if (current == null) {
                // Typing clears any earlier message, so a stale error does not sit beside new
                // input; the password transformation masks the key on screen.
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it; message = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("License key") },
                    placeholder = { Text("Paste your license key") },
                    supportingText = { Text("Activation applies to this device.") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Enabled only when idle and the key has non-whitespace text. busy is set
                // synchronously before launch, so a quick second tap sees the button already
                // disabled.
                Button(
                    onClick = {
                        busy = true
                        message = "Activating this device…"
                        messageIsError = false
                        scope.launch {
                            // Activation runs in the composition's scope, its request on the IO
                            // dispatcher. A failure result or a thrown exception becomes a failure
                            // result here, so `busy` is reset after either outcome.
                            runCatching { withContext(Dispatchers.IO) { client.activate(key, appVersion = currentAppVersion).getOrThrow() } }
                                .onSuccess {
                                    // A non-null result moves the card into the plan-details
                                    // branch on the next recomposition. Emptying the key means the
                                    // field starts blank if the form reappears.
                                    state = it
                                    key = ""
                                    message = "This device is now using NetTally Pro."
                                }
                                .onFailure {
                                    // Falls back to generic text when the exception carries no
                                    // message.
                                    message = it.message ?: "License request failed."
                                    messageIsError = true
                                }
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && key.isNotBlank(),
                ) { Text(if (busy) "ACTIVATING…" else "ACTIVATE") }
            } else {
                // Date comes from expiryLabel, formatted in the device's time zone.
                Text(
                    "Offline access valid through ${current.expiryLabel()}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Feature names are sorted, and underscores become spaces. Example: ["speed_test",
                // "dns_lookup"] shows "dns lookup · speed test". An empty set shows no line.
                if (current.features.isNotEmpty()) {
                    Text(
                        current.features.sorted().joinToString(" · ") { it.replace('_', ' ') },
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            busy = true
                            message = "Refreshing entitlement…"
                            messageIsError = false
                            scope.launch {
                                // Same pattern as activation, but the key is untouched and a
                                // failure leaves the current state as it was.
                                runCatching { withContext(Dispatchers.IO) { client.refresh(appVersion = currentAppVersion).getOrThrow() } }
                                    .onSuccess {
                                        state = it
                                        message = "License refreshed."
                                    }
                                    .onFailure {
                                        message = it.message ?: "License request failed."
                                        messageIsError = true
                                    }
                                busy = false
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text("REFRESH") }
                    // Runs synchronously in the click handler with no dispatcher switch and
                    // without setting busy. A thrown exception is turned into an error message,
                    // and state is not changed.
                    Button(
                        onClick = {
                            runCatching { client.clearActivation() }
                                .onSuccess {
                                    // Null state returns the card to the key-entry form with an
                                    // empty field.
                                    state = null; key = ""
                                    message = "This device is now using NetTally Free."
                                    messageIsError = false
                                }
                                .onFailure {
                                    message = it.message ?: "Could not remove activation."
                                    messageIsError = true
                                }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    ) { Text("REMOVE") }
                }
            }
            // Shown under either branch until replaced or cleared. It uses the error color for
            // failures and the secondary color for progress and success text.
            message?.let {
                Text(
                    it,
                    color = if (messageIsError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "Preview access is active: every feature remains available while Free and Pro activation is validated.",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Suppresses the warning on the getPackageInfo(String, Int) overload, which is deprecated on newer
 * API levels.
 */
@Suppress("DEPRECATION")
private fun Context.appVersionName(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"

/**
 * Formats expiresAtEpochSeconds as a short date in the system default zone and the formatter's
 * default locale. Example: 0 shows "Jan 1, 1970" in UTC but "Dec 31, 1969" in a zone behind UTC.
 */
private fun LicenseState.expiryLabel(): String {
    val formatter =
        DateTimeFormatter.ofPattern("MMM d, yyyy")
            .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochSecond(expiresAtEpochSeconds))
}
