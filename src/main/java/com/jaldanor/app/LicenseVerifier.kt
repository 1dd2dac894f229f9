/*
 * Checks a license token offline and either returns its jwtid and device binding or throws
 * IllegalArgumentException from a failed require. The header must be RS256 with type JWT and carry
 * no embedded or remote key material. The key ID selects an RSA key of at least 2048 bits from the
 * injected map, and the signature is checked before any claim is trusted.
 */
package com.jaldanor.app

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.SignedJWT
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Verifies an RS256 license JWT against the given signing keys and this device's binding. */
class LicenseVerifier(
    private val keys: Map<String, RSAPublicKey>,
    private val binding: String,
) {
    companion object {
        /**
         * Decodes base64 X.509 DER into a public key, and the cast throws ClassCastException when
         * the key is not RSA.
         */
        fun publicKey(base64Der: String): RSAPublicKey =
            KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64Der))) as RSAPublicKey
    }

    fun verify(token: String): VerifiedLicense {
        require(binding.matches(Regex("[a-f0-9]{64}")))
        require(token.length in 1..16_384)
        val jwt = SignedJWT.parse(token)
        val header = jwt.header
        require(header.algorithm == JWSAlgorithm.RS256 && header.type == JOSEObjectType.JWT)
        // Rejecting jwk, jku, x5u and x5c limits key selection to the injected map, so a token
        // cannot supply its own key.
        require(header.criticalParams.isNullOrEmpty() && header.jwk == null && header.jwkurl == null)
        require(header.x509CertURL == null && header.x509CertChain.isNullOrEmpty())
        val key = keys[header.keyID] ?: throw IllegalArgumentException("Unknown signing key")
        require(key.modulus.bitLength() >= 2048)
        require(jwt.verify(RSASSAVerifier(key))) { "Invalid signature" }

        val claims = jwt.jwtClaimsSet
        require(claims.issuer == "solo-dancing" && claims.audience == listOf("com.jaldanor.app"))
        require((claims.getClaim("schema_version") as? Number)?.toString() == "1")
        require(claims.getStringClaim("entitlement") == "pro_permanent")
        // The license is permanent, so any exp or nbf claim rejects the token instead of being
        // checked against the clock.
        require(claims.expirationTime == null && claims.notBeforeTime == null)
        val eventId = claims.jwtid
        require(!eventId.isNullOrBlank() && eventId.length <= 128)
        val boundDevice = claims.getStringClaim("device_binding")
        require(boundDevice == binding) { "License belongs to another device" }
        return VerifiedLicense(eventId, boundDevice)
    }
}
