/*
 * Runs quota synchronization as WorkManager background work, gated on the privacy notice. doWork
 * succeeds when sync returns true or the notice is not accepted, and a false result or any other
 * exception yields a retry. enqueue adds one network-constrained request under a fixed unique name
 * with 60-second exponential backoff.
 */
package com.jaldanor.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class QuotaSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        if (runWhenAccepted(applicationContext) {
                CommercialStore.get(applicationContext).syncQuotaInBackground()
            }) Result.success() else Result.retry()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Result.retry()
    }

    companion object {
        internal suspend fun runWhenAccepted(
            context: Context,
            sync: suspend () -> Boolean,
        ) = PrivacyNoticeStore(context).read() != NoticeChoice.ACCEPTED || sync()

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(QuotaSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("commercial-quota-sync-v1", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
