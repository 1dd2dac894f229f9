package com.jaldanor.app

import java.security.MessageDigest

/**
 * Android-only device binding derivation.
 *
 * The returned identity is a domain-separated SHA-256 digest of the Android ID, bound to this
 * app's package and signing certificate.
 */
object DeviceBinding {
  private const val INSTALLATION_ONLY_ANDROID_ID = "9774d56d682e549c"

  fun derive(
      androidID: String,
      packageName: String,
      signingSHA256: String,
  ): String {
    // Rejects a blank ID and this one fixed value; require throws IllegalArgumentException.
    require(androidID.isNotBlank() && androidID != INSTALLATION_ONLY_ANDROID_ID)
    require(packageName == "com.jaldanor.app")
    // Only lowercase hex is accepted.
    require(signingSHA256.matches(Regex("[a-f0-9]{64}")))
    // Fields are joined by newlines in a fixed order; changing the prefix, order or separator
    // changes every derived identity.
    val input =
        "solo-dancing-device-v1\n" +
            packageName +
            "\n" +
            signingSHA256 +
            "\n" +
            androidID
    return sha256(input.toByteArray(Charsets.UTF_8))
  }

  fun sha256(bytes: ByteArray): String =
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
      }
}
