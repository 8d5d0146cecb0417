/*
 * Checks under Robolectric that TallyLicenseClient returns failures as Result errors with readable
 * messages, and that it keeps nothing after a refused activation. The LicenseServer from stubs
 * answers every activate and refresh with HTTP 403 and a JSON error message. It listens on a free
 * port (port 0) and is stopped in finally, so a failed assertion does not leave it listening.
 */
package com.ralvenix.nettally

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralvenix.licensing.SecureLicenseStore
import com.ralvenix.licensing.TallyLicenseClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenseServer

@RunWith(RobolectricTestRunner::class)
class LicenseClientTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun licenceServerRefusalAndMissingInputFailWithTheirMessages() {
        val server = LicenseServer.start()
        try {
            val client = TallyLicenseClient(context, "http://127.0.0.1:${server.address.port}/", "nettally", PEM)
            // A blank key and a refresh with nothing activated must fail with the client's own
            // messages, not the server's.
            assertEquals("Enter a license key.", client.activate(" ", "1.0").exceptionOrNull()?.message)
            assertEquals("No activated license.", client.refresh("1.0").exceptionOrNull()?.message)
            assertEquals(
                "This licence server stand-in refuses every request.",
                client.activate("KEY-1234", "1.0").exceptionOrNull()?.message,
            )
            // After the refusal, neither the in-memory state nor the stored entitlement_token may
            // be set.
            assertNull(client.currentState())
            assertNull(SecureLicenseStore(context).get("entitlement_token"))
        } finally {
            server.stop(0)
        }
    }

    private companion object {
        const val PEM = "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEH3V4Ai2kF6+2SSZqxBjSoaGRVL4J\n" +
            "dW8eOT8ef9YKM1GHIFo3t0eECTgcsjK941npI3C4sYoszjnM0zQlCQPpDQ==\n-----END PUBLIC KEY-----"
    }
}
