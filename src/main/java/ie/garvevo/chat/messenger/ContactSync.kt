/*
 * Syncs the device address book with the identity service and publishes each result on updates,
 * which the contacts directory collects. refresh asks for a sync on a single worker: requests made
 * while one runs fold into one more run, and every result is published. synchronize does one sync
 * (one at a time): Denied without READ_CONTACTS, NoNumber when the account has no linked number,
 * Ready with the count of numbers checked and the mutual contacts, Error with a reason.
 * schedule registers ContactSyncJob with JobScheduler, so the sync also runs hourly in the
 * background, over any network, across reboots.
 */
package ie.garvevo.chat.messenger

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ContactSync {
    private const val JOB_ID = 7301
    private const val IDENTITY = "https://homeserver.example"
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val results = MutableSharedFlow<DirectoryResult>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val requests = Channel<Context>(Channel.CONFLATED)
    private val running = Mutex()

    /** No replay: a collector sees the results of syncs that finish after it subscribed. */
    val updates: SharedFlow<DirectoryResult> = results

    init {
        scope.launch { for (context in requests) publish(context) }
    }

    fun refresh(context: Context) {
        requests.trySend(context.applicationContext)
    }

    internal suspend fun publish(context: Context) = results.emit(synchronize(context))

    fun allowed(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun synchronize(context: Context): DirectoryResult = withContext(Dispatchers.IO) {
        running.withLock {
            if (!allowed(context)) return@withLock DirectoryResult.Denied
            try {
                val identity = IdentityApi(SessionVault(context), IDENTITY)
                // Without a cookie there is no account; a profile call would make a new one.
                if (!identity.hasCookie) return@withLock DirectoryResult.Error("Sign in to sync contacts.")
                if (!identity.hasLinkedNumber()) return@withLock DirectoryResult.NoNumber
                val numbers = AddressBook(context).allNumbers()
                // An empty book is sent too, so the service forgets numbers no longer saved.
                DirectoryResult.Ready(numbers.size, identity.syncAddressBook(numbers))
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: SecurityException) {
                DirectoryResult.Denied
            } catch (failure: IdentityFailure) {
                DirectoryResult.Error(failure.message ?: "Contact sync failed.")
            } catch (_: Exception) {
                DirectoryResult.Error("Contact sync failed. Check your connection and try again.")
            }
        }
    }

    /** Registers the background job once; later calls leave the pending job as it is. */
    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (scheduler.getPendingJob(JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ContactSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .setPersisted(true)
                .build(),
        )
    }
}

/** The background run of ContactSync; its result also reaches an open directory. */
class ContactSyncJob : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = ContactSync.scope.launch {
            ContactSync.publish(applicationContext)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        // Rescheduled by the system, as the sync did not finish.
        return true
    }
}
