package com.jaldanor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaldanor.app.CommerceStandIn.drive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's commercial jobs against the stand-in server in stubs/ (started by CommerceStandIn).
@RunWith(RobolectricTestRunner::class)
class CommercialTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    @Test fun activationStaysBehindTheLicenceCheck() {
        // the app refuses before any request (SettingsTest); the stand-in itself refuses every code
        val id = CommerceStandIn.androidId()
        CommerceStandIn.store(id)
        val binding = DeviceBinding.derive(id, ctx.packageName, DeviceBinding.sha256(CommerceStandIn.SIGNER.toByteArray()))
        val refusal = assertThrows(ActivationRejected::class.java) {
            CommercialApi(HttpsCommercialTransport(CommerceStandIn.BASE)).activate("ABCDEFGHJKMNPQRS", binding, 1)
        }
        assertEquals("授权码无效", MembershipCopy.activationError(refusal))
    }

    @Test fun eightFreeExportsPerWorkThenSyncTakesServerCount() {
        val store = CommerceStandIn.store()
        (1..8).forEach { n ->
            repeat(2) { store.finishExport(store.beginExport("w$n"), true) } // a work saved twice counts once
            store.refreshQuota()
            assertEquals(8 - n, store.remaining)
        }
        assertThrows(QuotaExhausted::class.java) { store.beginExport("w9") }
        store.finishExport(store.beginExport("w3"), true) // a counted work still saves

        assertTrue(drive { store.syncQuotaInBackground() })
        assertEquals(emptyList<String>(), store.quota.pendingBatch())
        assertEquals(8L, store.quota.snapshot().remoteUsed)
        assertEquals(0, store.remaining)
    }

    // once the notice is accepted the worker syncs (AppFlowTest)
    @Test fun quotaSyncWorkerSendsNothingBeforeThePrivacyNoticeIsAccepted() {
        val store = CommerceStandIn.store()
        store.finishExport(store.beginExport("w1"), true) // schedules the sync
        CommerceStandIn.runQueuedSync()
        assertEquals(listOf("w1"), store.quota.pendingBatch())
        assertEquals(0L, store.quota.snapshot().remoteUsed)
    }
}
