package com.jaldanor.app

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: runs stubs/commerce_server.py (the licence/commerce stand-in) once per test JVM on the
 * port of license_api_base_url, and trusts its self-signed certificate JVM-wide, as a device's trust
 * store would. [store] gives the app a signed install (one signer) and an ANDROID_ID, so a fresh
 * CommercialStore derives its device binding; each call is a new device to the stand-in.
 */
object CommerceStandIn {
    const val BASE = "https://localhost:8443"
    val SIGNER = Signature(ByteArray(48) { (it * 7).toByte() })

    private val tls: SSLContext by lazy {
        val dir = File("target/commerce-stand-in").apply { mkdirs() }
        // Robolectric loads this object once per sandbox; the JVM's system properties say one runs already
        if (System.getProperty("commerce.stand-in") == null) {
            val server = start(dir)
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            System.setProperty("commerce.stand-in", "running")
        }
        val cert = File(dir, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("stand-in", cert) }
        SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        }
    }

    // The port may still be held by a stand-in another run left behind: retry for a while.
    private fun start(dir: File): Process {
        repeat(60) {
            val p = ProcessBuilder("python3", "stubs/commerce_server.py", "--cert-dir", dir.path, "--exit-with-stdin")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val first = p.inputStream.bufferedReader().readLine().orEmpty()
            if (first.startsWith("ready")) return p
            p.destroy(); Thread.sleep(1_000)
        }
        error("commerce stand-in did not start")
    }

    fun trust() {
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    fun androidId() = "%016x".format(Random.nextLong())

    fun store(androidId: String = androidId()): CommercialStore {
        trust()
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(SIGNER)) }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // The store is one per process; a test starts a new one on this test's application.
        CommercialStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return CommercialStore.get(app)
    }

    /** Runs [block] off the main thread while the main looper turns, as the app's dispatchers expect. */
    fun <T> drive(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** WorkManager's queued quota syncs (a chain, one per request), their network constraint met, run to their end. */
    fun runQueuedSync() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun open() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("commercial-quota-sync-v1").get().filter { !it.state.isFinished }
        until { open().isNotEmpty() }
        until { open().onEach { if (it.state == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }.isEmpty() }
    }

    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
