package com.ralvenix.licensing

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * Checks a compact ES256 JWS: base64url(header).base64url(claims).base64url(R‖S) signed with the
 * P-256 key of the PEM. Any token that does not verify, names another product or has expired
 * gives null.
 */
class LicenseTokenVerifier(publicKeyPem: String) {
    private val publicKey: PublicKey = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(
            Base64.getMimeDecoder().decode(
                publicKeyPem.replace(Regex("-----(BEGIN|END) PUBLIC KEY-----"), "")
            )
        )
    )

    fun verify(token: String, productKey: String): JSONObject? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val decoder = Base64.getUrlDecoder()
        val header = JSONObject(String(decoder.decode(parts[0])))
        if (header.optString("alg") != "ES256") return null
        val rawSignature = decoder.decode(parts[2])
        if (rawSignature.size != 64) return null
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initVerify(publicKey)
        signature.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        if (!signature.verify(derSignature(rawSignature))) return null
        val claims = JSONObject(String(decoder.decode(parts[1])))
        if (claims.optString("productKey") != productKey) return null
        if (claims.getLong("exp") <= System.currentTimeMillis() / 1000) return null
        claims
    }.getOrNull()

    /** Turns the fixed 32 + 32 byte R‖S form into the DER SEQUENCE that Signature reads. */
    private fun derSignature(raw: ByteArray): ByteArray {
        val r = BigInteger(1, raw.copyOfRange(0, 32)).toByteArray()
        val s = BigInteger(1, raw.copyOfRange(32, 64)).toByteArray()
        return byteArrayOf(0x30, (r.size + s.size + 4).toByte(), 0x02, r.size.toByte()) + r +
            byteArrayOf(0x02, s.size.toByte()) + s
    }
}
