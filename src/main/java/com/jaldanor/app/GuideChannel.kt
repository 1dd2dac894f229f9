/*
 * Describes one guide channel: id and display texts, an optional purchase URL that may be null,
 * and an enabled flag.
 */
package com.jaldanor.app

data class GuideChannel(
    val id: String,
    val name: String,
    val description: String,
    val buttonText: String,
    val purchaseURL: String?,
    val enabled: Boolean
)
