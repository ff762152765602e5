/*
 * Holds a requested room, pending link, readiness flag and navigation job.
 */
package ie.garvevo.chat.messenger

import kotlinx.coroutines.Job

internal class NavigationState {
    var requestedRoom: String? = null
    var pendingLink: FonviLink? = null
    var navigationReady = false
    var navigating: Job? = null
}
