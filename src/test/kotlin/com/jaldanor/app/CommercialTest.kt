package com.jaldanor.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaldanor.app.CommerceStandIn.drive
import com.jaldanor.app.CommerceStandIn.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's commercial jobs against the stand-in server in stubs/ (started by CommerceStandIn).
@RunWith(RobolectricTestRunner::class)
class CommercialTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    @Test fun activationStaysBehindTheLicenceCheck() {
        val id = CommerceStandIn.androidId()
        val store = CommerceStandIn.store(id)
        drive { store.activate("ABCD-1234") }
        assertEquals("授权码格式不正确，请核对后重试", store.activationMessage)
        // no licence key in this build: refused before any request
        drive { store.activate(" abcdefghjkmnpqrs ") }
        assertEquals("激活服务暂未就绪，请稍后重试", store.activationMessage)
        assertFalse(store.unlocked)
        // the stand-in itself refuses every code
        val binding = DeviceBinding.derive(id, ctx.packageName, DeviceBinding.sha256(CommerceStandIn.SIGNER.toByteArray()))
        val refusal = assertThrows(ActivationRejected::class.java) {
            CommercialApi(HttpsCommercialTransport(CommerceStandIn.BASE)).activate("ABCDEFGHJKMNPQRS", binding, 1)
        }
        assertEquals("授权码无效", MembershipCopy.activationError(refusal))
    }

    @Test fun purchaseGuideLoadsFromServerAndFailsOffline() {
        val store = CommerceStandIn.store()
        store.showMemberPage(MemberPage.PURCHASE)
        drive { store.refreshGuide() }
        assertEquals(GuideState.READY, store.guideState)
        assertEquals("如何购买授权码", store.guide!!.title)
        assertTrue(store.guide!!.channels.all { it.enabled } && store.guide!!.blocks!!.isNotEmpty())

        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        store.showMemberPage(MemberPage.PANEL); store.showMemberPage(MemberPage.PURCHASE)
        drive { store.refreshGuide() }
        assertEquals(GuideState.FAILED, store.guideState)
        assertEquals(GuideFailure.NETWORK, store.guideFailure)
    }

    @Test fun versionCheckOffersTheNewerBuild() {
        val store = CommerceStandIn.store()
        drive { store.checkVersion() }
        val offer = store.versionOffer!!
        assertTrue(offer.versionCode > ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode)
        assertTrue(offer.downloadURL.startsWith("https://download.example.com/"))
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

    @Test fun quotaSyncWorkerSyncsOnlyAfterThePrivacyNoticeIsAccepted() {
        val store = CommerceStandIn.store()
        val wm = WorkManager.getInstance(ctx)
        fun runQueuedSync() {
            var job: WorkInfo? = null
            until { job = wm.getWorkInfosForUniqueWork("commercial-quota-sync-v1").get().firstOrNull { !it.state.isFinished }; job != null }
            WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(job!!.id)
            until { wm.getWorkInfoById(job!!.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        }
        store.finishExport(store.beginExport("w1"), true) // schedules the sync
        runQueuedSync()
        assertEquals(listOf("w1"), store.quota.pendingBatch())

        PrivacyNoticeStore(ctx).record(NoticeChoice.ACCEPTED)
        store.scheduleQuotaSync()
        runQueuedSync()
        assertEquals(emptyList<String>(), store.quota.pendingBatch())
        assertEquals(1L, store.quota.snapshot().remoteUsed)
    }
}
