/*
 * Runs the background sync pass under WorkManager, either every 15 minutes or once on demand, and
 * in both cases only while a network is connected. doWork reads SyncSettings and returns success
 * without doing anything when sync is disabled. Otherwise it builds the ticket DAO, a
 * RemoteSyncClient and a ParkingRepository for this run alone. Any exception from the four sync
 * calls becomes Result.retry, so WorkManager reschedules the run instead of marking it failed.
 */
package com.braravel.sunmiparkingpos.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.braravel.sunmiparkingpos.data.AppDatabase
import com.braravel.sunmiparkingpos.data.ParkingRepository
import com.braravel.sunmiparkingpos.data.SiteConfigStore
import com.braravel.sunmiparkingpos.data.TicketIdGenerator
import java.util.concurrent.TimeUnit

class SyncRetryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val settings = SyncSettings(applicationContext)
        if (!settings.isEnabled) return Result.success()

        val dao = AppDatabase.get(applicationContext).ticketDao()
        // The lambda gives the client the current unsynced ticket count from the DAO, read each
        // time the client invokes it.
        val syncClient = RemoteSyncClient(settings) { dao.unsyncedCountNow() }
        val repository = ParkingRepository(
            dao,
            syncClient,
            TicketIdGenerator.create(applicationContext),
            SiteConfigStore(applicationContext)
        )

        // The steps run in order and stop at the first exception, so a failure in deletion sync
        // skips the pending retry, the config refresh and the ping.
        return runCatching {
            repository.syncServerDeletions()
            repository.retryPendingSync()
            repository.refreshSiteConfig()
            syncClient.ping()
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() }
        )
    }

    companion object {
        private const val UNIQUE_NAME = "parking_sync_retry"
        private const val UNIQUE_ONCE_NAME = "parking_sync_retry_once"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(SyncRetryWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing periodic job with this name untouched, so repeated calls
            // neither reset its timer nor add duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun runOnce(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(SyncRetryWorker::class.java)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any unfinished one-off run under this name and queues this one, so
            // only the latest manual request stays queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONCE_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
