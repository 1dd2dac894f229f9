/*
 * An IOException with a fixed message saying the purchase guide is unavailable.
 */
package com.jaldanor.app

import java.io.IOException

internal class PurchaseGuideUnavailable : IOException("Purchase guide unavailable")
