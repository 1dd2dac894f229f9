/*
 * Process-wide store behind the membership UI: it owns the export quota ledger, license, purchase
 * guide and version offer, each persisted as a file under the no-backup directory, and exposes
 * their state as Compose state. Device binding, API client, activation exchange and quota sync are
 * built once at construction and left null when their prerequisites fail, which turns off the
 * matching features instead of crashing. Suspend methods do network and file work on the IO
 * dispatcher and set state on return; while activating is set, navigation and message clearing are
 * ignored.
 */
package com.jaldanor.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reading it without a provided store throws immediately.
 */
val LocalCommercial = staticCompositionLocalOf<CommercialStore> {
    error("Missing commercial store")
}

class CommercialStore private constructor(ctx: Context) {
    /**
     * Fire-and-forget work for quota flushing; the SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var memberPage by mutableStateOf<MemberPage?>(null)
        private set
    /**
     * Page that returning from PURCHASE goes back to.
     */
    private var purchaseReturnPage = MemberPage.PANEL
    private val context = ctx.applicationContext
    private val dir = File(context.noBackupFilesDir, "commercial").apply { mkdirs() }
    private val quotaFile = CommercialFile(AtomicFile(File(dir, "quota-v1.json")))
    val quota = ExportQuota(object : QuotaPersistence {
        // A missing file starts an empty ledger.
        override fun read(): QuotaLedger = quotaFile.read()?.let(QuotaRecordCodec::decodeLedger) ?: QuotaLedger()
        override fun write(record: QuotaLedger) = quotaFile.write(QuotaRecordCodec.encodeLedger(record))
    })
    /**
     * The binding combines the Android ID, package name and SHA-256 of the sole signing
     * certificate; any failure, including more than one signer, leaves it null and turns off
     * license, activation and quota sync.
     */
    private val binding = runCatching {
        @Suppress("DEPRECATION")
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners
        } else context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures!!
        require(info.size == 1) { "Unexpected signing context" }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        DeviceBinding.derive(androidId, context.packageName, DeviceBinding.sha256(info.single().toByteArray()))
    }.getOrNull()
    private val repository = binding?.let {
        val keys = runCatching {
            // Both the key ID and the key must be set, otherwise there are no verifier keys; a
            // parse failure also yields none.
            if (context.getString(R.string.license_key_id).isNotBlank() && context.getString(R.string.license_public_key_der).isNotBlank()) {
                mapOf(context.getString(R.string.license_key_id) to LicenseVerifier.publicKey(context.getString(R.string.license_public_key_der)))
            } else emptyMap()
        }.getOrDefault(emptyMap())
        val licenseFile = CommercialFile(AtomicFile(File(dir, "license-v1.jwt")))
        LicenseRepository(LicenseVerifier(keys, it), object : LicensePersistence {
            override fun read(): String? = licenseFile.read()
            override fun write(token: String) = licenseFile.write(token)
        })
    }
    private val guideFile = CommercialFile(AtomicFile(File(dir, "purchase-guide-v1.json")))
    private val guideRepository = PurchaseGuideRepository(object : GuidePersistence {
        override fun read(): String? = guideFile.read()
        override fun write(raw: String) = guideFile.write(raw)
    })
    private val downloadURL = context.getString(R.string.commercial_download_url)
    /**
     * Null when the transport cannot be built; the download host is null unless the configured URL
     * passes the HTTPS check.
     */
    private val api = runCatching { CommercialApi(HttpsCommercialTransport(context.getString(R.string.license_api_base_url)), CommercialLinks.hostOrNull(downloadURL)) }.getOrNull()
    private val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    /**
     * Exists only when the API, repository and binding all do.
     */
    private val exchange = if (api != null && repository != null && binding != null) ActivationExchange(api, repository, binding, versionCode) else null
    /**
     * Lazy, and null without an API or binding.
     */
    private val sync by lazy { if (api != null && binding != null) QuotaSynchronizer(quota) { api.syncQuota(binding, it) } else null }

    var guide by mutableStateOf<PurchaseGuide?>(guideRepository.current)
        private set
    var guideState by mutableStateOf(GuideState.IDLE)
        private set
    var guideFailure by mutableStateOf<GuideFailure?>(null)
        private set
    private var guideRequest = 0L
    var remaining by mutableStateOf(quota.remaining())
        private set
    var unlocked by mutableStateOf(repository?.current() != null)
        private set
    var activating by mutableStateOf(false)
        private set
    var activationMessage by mutableStateOf<String?>(null)
        private set
    var versionOffer by mutableStateOf<VersionOffer?>(null)
        private set
    private var checkedVersion = false

    fun openMembership() { memberPage = MemberPage.PANEL }

    fun showMemberPage(page: MemberPage) {
        if (activating) return
        // Entering PURCHASE from another page remembers where to return and resets the guide load
        // state; staying on PURCHASE changes nothing.
        if (page == MemberPage.PURCHASE && memberPage != MemberPage.PURCHASE) {
            purchaseReturnPage = if (memberPage == MemberPage.EXCHANGE) MemberPage.EXCHANGE else MemberPage.PANEL
            // A new request id makes any guide load still in flight discard its result.
            guideRequest += 1
            guideState = GuideState.IDLE
            guideFailure = null
        }
        memberPage = page
    }

    fun returnToPreviousMemberPage() {
        if (!activating) memberPage = if (memberPage == MemberPage.PURCHASE) purchaseReturnPage else MemberPage.PANEL
    }

    fun closeMembership() { if (!activating) memberPage = null }

    /**
     * If the check itself fails, the network is treated as connected.
     */
    private fun networkDisconnected() = runCatching {
        context.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null
    }.getOrDefault(false)

    suspend fun refreshGuide() {
        // Only one load at a time; the request id captured next decides whether this load's result
        // is still wanted.
        if (guideState == GuideState.LOADING) return
        val request = guideRequest
        if (networkDisconnected()) {
            guideFailure = GuideFailure.NETWORK
            guideState = GuideState.FAILED
            return
        }
        val source = api
        if (source == null) {
            guideFailure = GuideFailure.NOT_CONFIGURED
            guideState = GuideState.FAILED
            return
        }
        guideFailure = null
        guideState = GuideState.LOADING
        try {
            val loaded = withContext(Dispatchers.IO) { guideRepository.accept(source.purchaseGuide()) }
            if (request == guideRequest) {
                guide = loaded
                guideState = GuideState.READY
            }
        } catch (e: CancellationException) {
            // Cancellation resets to IDLE only for the current request and still propagates.
            if (request == guideRequest) guideState = GuideState.IDLE
            throw e
        } catch (e: Exception) {
            if (request == guideRequest) {
                // Connectivity is rechecked after the failure to tell a dropped network from a
                // service error.
                guideFailure = if (networkDisconnected()) GuideFailure.NETWORK else GuideFailure.SERVICE
                guideState = GuideState.FAILED
            }
        }
    }

    /**
     * Passes the unlocked status to the quota; QuotaExhausted may propagate to the caller.
     */
    @Throws(QuotaExhausted::class)
    fun beginExport(jobID: String) = quota.begin(jobID, unlocked)
    fun refreshQuota() { remaining = quota.remaining() }
    fun finishExport(permit: ExportQuota.Permit, success: Boolean): Boolean {
        val consumed = quota.finish(permit, success)
        // Only successful exports trigger a sync.
        if (success) scheduleQuotaSync()
        return consumed
    }
    fun scheduleQuotaSync() {
        background.launch {
            runCatching { quota.flush() }
            // Flush failures are ignored; the sync worker is enqueued only when an API and binding
            // exist.
            if (api != null && binding != null) runCatching { QuotaSyncWorker.enqueue(context) }
        }
    }
    suspend fun syncQuotaInBackground(): Boolean {
        // Without a sync engine there is nothing to send, so it reports success.
        val engine = sync ?: return true
        val ok = withContext(Dispatchers.IO) { engine.run() }
        // remaining is Compose state, so it is refreshed on the main dispatcher.
        withContext(Dispatchers.Main) { refreshQuota() }
        return ok
    }

    fun clearActivationMessage() { if (!activating) activationMessage = null }
    suspend fun activate(code: String) {
        if (activating) return
        AuthorizationCode.error(code)?.let { activationMessage = it; return }
        // Refuses with a not-ready message when any service part or the public key resource is
        // missing.
        if (api == null || binding == null || repository == null || context.getString(R.string.license_public_key_der).isBlank()) {
            activationMessage = "激活服务暂未就绪，请稍后重试"
            return
        }
        activating = true
        activationMessage = null
        try {
            // exchange is non-null here because the API, binding and repository were just checked.
            val license = withContext(Dispatchers.IO) { exchange!!.redeem(code) }
            // A null license throws, so it is reported through the same error mapping as other
            // failures.
            check(license != null)
            unlocked = true; activationMessage = null; memberPage = MemberPage.SUCCESS
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activationMessage = MembershipCopy.activationError(e)
        } finally {
            // Cleared in every case, so navigation unlocks even after cancellation.
            activating = false
        }
    }

    suspend fun checkVersion() {
        if (checkedVersion) return
        // Set before the request, so each store instance tries only once, even if that attempt
        // fails; any failure just leaves no offer.
        checkedVersion = true
        versionOffer = withContext(Dispatchers.IO) { runCatching { api?.newerVersion(versionCode) }.getOrNull() }
    }
    fun dismissVersion() { versionOffer = null }

    companion object {
        @Volatile private var instance: CommercialStore? = null
        /**
         * Double-checked locking on the volatile field yields one instance, built from the
         * application context.
         */
        fun get(ctx: Context) = instance ?: synchronized(this) {
            instance ?: CommercialStore(ctx.applicationContext).also { instance = it }
        }
    }
}
