/*
 * Waits two seconds, then clears the shared toast message; cancelling during the wait leaves it
 * set.
 */
package com.jaldanor.app

import kotlinx.coroutines.delay

suspend fun clearToastAfterDelay() {
    delay(2000)
    AppState.toastMsg = null
}
