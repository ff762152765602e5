/*
 * Holds app-update state: the offered and pending updates, the check and download jobs, and a flag
 * for awaiting install permission.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.Job

    class UpdateState {
        var offeredUpdate: String? = null
        var automaticCheck: Job? = null
        var pendingUpdate: AppUpdate? = null
        var updateDownloadJob: Job? = null
        var awaitingInstallPermission = false
    }
