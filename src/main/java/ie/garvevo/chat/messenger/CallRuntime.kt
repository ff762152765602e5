/*
 * Keeps one shared Matrix client, sync service and call handler alive while any owner holds it.
 * acquire builds the session on first use under a mutex and records the owner, and later callers
 * reuse the same Live bundle. release removes an owner in the background and tears everything down
 * when none remain. The query helpers read whatever session is current and report false when there
 * is none.
 */
package ie.garvevo.chat.messenger

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.SlidingSyncVersionBuilder
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder
import org.matrix.rustcomponents.sdk.SyncService

internal object CallRuntime {
    /**
     * Groups the parts that are created together and closed together; jobs is the scope handed to
     * VoiceCalls.
     */
    class Live(val client: Client, val sync: SyncService, val calls: VoiceCalls, val jobs: CoroutineScope)

    private val lock = Mutex()
    // Holders of the shared session; it is torn down once the last one releases it.
    private val owners = mutableSetOf<Any>()
    /**
     * release launches on this scope so it can be called from non-suspending code, and still waits
     * its turn behind any acquire holding the lock.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var running: Live? = null

    /**
     * These read running without taking the lock, so they see either the current session or none.
     */
    fun busy(): Boolean = running?.calls?.busy() == true
    fun ringing(): Boolean = running?.calls?.ringing() == true
    fun markAnswer() = running?.calls?.markAnswer() == true
    fun decline() {
        running?.calls?.decline()
    }

    /**
     * Returns the live session, creating it only when none is running; the same owner added twice
     * still counts once.
     */
    suspend fun acquire(
        owner: Any,
        context: Context,
        origin: String,
        authenticate: suspend Client.() -> Unit,
    ) = withContext(Dispatchers.Main.immediate) {
        lock.withLock {
            val application = context.applicationContext
            // Fails unless origin is the single homeserver address that is also passed to
            // IdentityApi below.
            check(origin == "https://homeserver.example")
            val vault = SessionVault(application)
            // NonCancellable means a caller that is cancelled partway through cannot leave a
            // half-built client open.
            val live = running ?: withContext(NonCancellable + Dispatchers.IO) {
                val store = File(application.filesDir, "matrix").apply { mkdirs() }.absolutePath
                val cache = File(application.cacheDir, "matrix").apply { mkdirs() }.absolutePath
                val sqlite = SqliteStoreBuilder(store, cache).passphrase(vault.storePassphrase())
                val client = ClientBuilder()
                    .homeserverUrl(origin)
                    .sqliteStore(sqlite)
                    .slidingSyncVersionBuilder(SlidingSyncVersionBuilder.NATIVE)
                    .build()
                // If any setup step throws, the sync service and then the client are closed before
                // rethrowing, and no owner is recorded.
                try {
                    client.authenticate()
                    val sync = client.syncService().finish()
                    try {
                        sync.start()
                        client.enableSendQueueUploadProgress(true)
                        client.enableAllSendQueues(true)
                    } catch (error: Exception) {
                        sync.close()
                        throw error
                    }
                    client to sync
                } catch (error: Exception) {
                    client.close()
                    throw error
                }
            }.let { (client, sync) ->
                val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main)
                val user = client.session().userId
                val api = IdentityApi(vault, "https://homeserver.example")
                // The blocked list is read from the vault on every check, so changes apply without
                // rebuilding calls.
                val calls = VoiceCalls(application, client, api, jobs) { it in vault.blocked(user) }
                Live(client, sync, calls, jobs).also {
                    // running is set before watch, so a watcher that checks busy or ringing
                    // already sees this session.
                    running = it
                    calls.watch()
                }
            }
            owners += owner
            live
        }
    }

    fun release(owner: Any) {
        main.launch {
            lock.withLock {
                owners -= owner
                // Teardown runs in reverse order of setup: calls first, then the scope they use,
                // then sync and the client.
                if (owners.isEmpty()) {
                    running?.let { live ->
                        live.calls.destroy()
                        live.jobs.cancel()
                        live.sync.close()
                        live.client.close()
                    }
                    running = null
                }
            }
        }
    }
}
