/*
 * Checks app rules without the UI: layout normalising and card moves, RFC 5952 text for IPv6
 * addresses, license token checks, and how many test history entries are kept. Stores run on the
 * Robolectric application context, so a fresh store instance sees what an earlier one saved within
 * a test. Tokens come from token, which signs with a freshly generated P-256 key. It then converts
 * the DER signature into the raw R‖S form that LicenseTokenVerifier reads.
 */
package com.ralvenix.nettally

import androidx.test.core.app.ApplicationProvider
import com.ralvenix.licensing.LicenseTokenVerifier
import java.math.BigInteger
import java.net.InetAddress
import java.net.Inet6Address
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun layoutStoreNormalizesOnLoadAndSave() {
        // The stored JSON holds a repeated NETWORK_MAP, an unknown card id, an unknown size, an
        // unknown action and a repeated TRACEROUTE, to see what load keeps.
        context.getSharedPreferences(DashboardLayoutStore.PREFS_NAME, 0).edit().putString(
            "layout",
            """{"cards":[{"id":"NETWORK_MAP","visible":false,"size":"EXPANDED"},{"id":"GONE"},
               {"id":"NETWORK_MAP","visible":true},{"id":"OVERVIEW","size":"HUGE"}],
               "favoriteActions":["TRACEROUTE","SPEED_TEST","NOPE","TRACEROUTE"]}""",
        ).commit()
        val store = DashboardLayoutStore(context)
        val loaded = store.load()
        // The first NETWORK_MAP wins, the unknown id is dropped, and the missing ids follow in
        // default order.
        assertEquals(
            listOf(DashboardCardId.NETWORK_MAP, DashboardCardId.OVERVIEW, DashboardCardId.QUICK_ACTIONS,
                DashboardCardId.LIVE_SNAPSHOT, DashboardCardId.NETWORK_CHANGES),
            loaded.cards.map { it.id },
        )
        assertEquals(DashboardCardConfig(DashboardCardId.NETWORK_MAP, false, DashboardCardSize.EXPANDED), loaded.cards[0])
        // The unknown size on OVERVIEW is expected to come back as COMPACT.
        assertEquals(DashboardCardSize.COMPACT, loaded.cards[1].size)
        // Unknown and repeated actions are dropped, and the rest are sorted by
        // DashboardQuickActionOrder.
        assertEquals(listOf(DashboardQuickAction.SPEED_TEST, DashboardQuickAction.TRACEROUTE), loaded.favoriteActions)

        // Saves NETWORK_MAP moved to the end and the actions reversed; the card order is expected
        // to hold, while the actions come back sorted as before.
        store.save(loaded.copy(cards = loaded.cards.drop(1) + loaded.cards.first(), favoriteActions = loaded.favoriteActions.reversed()))
        val reloaded = DashboardLayoutStore(context).load()
        assertEquals(DashboardCardId.NETWORK_MAP, reloaded.cards.last().id)
        assertEquals(loaded.favoriteActions, reloaded.favoriteActions)
    }

    @Test
    fun moveDashboardCardStopsAtBothEdges() {
        val cards = defaultDashboardLayout().cards
        // From index 0, a delta of -1 falls outside indices and the list comes back unchanged; +1
        // from the last card does the same.
        assertEquals(cards, cards.moveDashboardCard(DashboardCardId.OVERVIEW, -1))
        assertEquals(cards, cards.moveDashboardCard(DashboardCardId.NETWORK_CHANGES, 1))
        // A delta of +1 on OVERVIEW swaps it with the second card.
        assertEquals(
            listOf(DashboardCardId.QUICK_ACTIONS, DashboardCardId.OVERVIEW),
            cards.moveDashboardCard(DashboardCardId.OVERVIEW, 1).take(2).map { it.id },
        )
        // NETWORK_CHANGES is last of five, so -1 swaps it into index 3.
        assertEquals(
            DashboardCardId.NETWORK_CHANGES,
            cards.moveDashboardCard(DashboardCardId.NETWORK_CHANGES, -1)[3].id,
        )
    }

    @Test
    fun prettyIpv6AddressesFollowRfc5952() {
        fun pretty(text: String) = HostDns.toPrettyAddress(InetAddress.getByName(text) as Inet6Address)
        // Two zero runs of equal length: the first becomes "::", and the uppercase input comes out
        // lowercase.
        assertEquals("2001:db8::1:0:0:1", pretty("2001:0DB8:0:0:1:0:0:1"))
        // A single zero group stays as 0, since only runs of two or more are shortened.
        assertEquals("2001:db8:0:1:1:1:1:1", pretty("2001:db8:0:1:1:1:1:1"))
        // A leading run leaves an empty head, giving "::1"; a trailing run leaves an empty tail,
        // giving "fe80::".
        assertEquals("::1", pretty("0:0:0:0:0:0:0:1"))
        assertEquals("fe80::", pretty("fe80:0:0:0:0:0:0:0"))
        // Built with scope id 3, which must not show as a % suffix.
        assertEquals("fe80::1", HostDns.toPrettyAddress(Inet6Address.getByAddress(null, InetAddress.getByName("fe80::1").address, 3)))
    }

    @Test
    fun licenseTokenVerifierAcceptsOnlyValidTokensForThisProduct() {
        // secp256r1 is the P-256 curve that ES256 uses.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"
        val verifier = LicenseTokenVerifier(pem)
        // An hour from now in epoch seconds, the unit that exp is compared in.
        val later = System.currentTimeMillis() / 1000 + 3600
        val valid = token(keys, JSONObject().put("productKey", "nettally").put("exp", later).put("plan", "pro"))
        assertEquals("pro", verifier.verify(valid, "nettally")?.getString("plan"))
        assertNull(verifier.verify(valid, "otherapp"))
        // Keeps the header and claims but swaps in 64 bytes that do not sign them.
        val tampered = valid.substringBeforeLast('.') + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64) { 1 })
        assertNull(verifier.verify(tampered, "nettally"))
        val otherKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        assertNull(verifier.verify(token(otherKeys, JSONObject().put("productKey", "nettally").put("exp", later)), "nettally"))
        // Expired an hour ago, since later − 7200 lies an hour in the past.
        assertNull(verifier.verify(token(keys, JSONObject().put("productKey", "nettally").put("exp", later - 7200)), "nettally"))
        // "not-a-token" fails the part count; "a.b.c" has three parts but fails in decoding, and
        // runCatching turns that into null.
        assertNull(verifier.verify("not-a-token", "nettally"))
        assertNull(verifier.verify("a.b.c", "nettally"))
    }

    @Test
    fun testHistoryKeepsStatusAndTheNewestHundred() {
        val store = DiagnosticTestHistoryStore(context)
        // 105 runs with recordedAt rising by 1; even runs are WARNING and odd runs CANCELED, so
        // both statuses go through a save and load.
        repeat(105) {
            store.record(
                DiagnosticTestResult(
                    DiagnosticTestType.PING, "host$it", if (it % 2 == 0) DiagnosticTestStatus.WARNING else DiagnosticTestStatus.CANCELED,
                    "run $it", mapOf("Packets" to "$it/$it"), DiagnosticNetworkContext("Wi-Fi", null), recordedAt = 1_000L + it,
                ),
            )
        }
        // Newest first: host104 down to host5, with the five oldest dropped.
        val loaded = DiagnosticTestHistoryStore(context).load()
        assertEquals(DiagnosticTestHistoryStore.MAX_ENTRIES, loaded.size)
        assertEquals("host104", loaded.first().target)
        assertEquals(DiagnosticTestStatus.WARNING, loaded.first().status)
        assertEquals(DiagnosticTestStatus.CANCELED, loaded[1].status)
        assertEquals("host5", loaded.last().target)
        // Metrics must come back after the save and load.
        assertNotNull(loaded.first().metrics["Packets"])
    }

    /** Signs claims as a compact ES256 JWS, the signature as 64-byte R‖S. */
    private fun token(keys: KeyPair, claims: JSONObject): String {
        // JWS segments are base64url without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val input = encoder.encodeToString("""{"alg":"ES256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(input.toByteArray())
            sign()
        }
        // The DER form is 0x30, total length, 0x02, r length, r, 0x02, s length, s, so r starts at
        // 4 and s at 6 + rLength. Single-byte lengths hold because a P-256 signature stays under
        // 128 bytes.
        val rLength = der[3].toInt()
        val r = BigInteger(der.copyOfRange(4, 4 + rLength))
        val s = BigInteger(der.copyOfRange(6 + rLength, der.size))
        // Brings each value to exactly 32 bytes: takeLast drops a leading sign byte from a 33-byte
        // array, and a 31-byte value gets one zero byte in front.
        fun fixed(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        // header.claims.signature, the three parts that verify splits on '.'.
        return input + "." + encoder.encodeToString(fixed(r) + fixed(s))
    }
}
