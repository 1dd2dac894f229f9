/*
 * Forwards a quota-sync request to the given store's scheduleQuotaSync.
 */
package com.jaldanor.app

suspend fun syncCommercialQuota(commercial: CommercialStore) {
    commercial.scheduleQuotaSync()
}
