/*
 * When a connected call sees a different network, stores that network and starts recovery.
 */
package ie.garvevo.chat.messenger

import android.net.Network

fun networkAvailable(calls: VoiceCalls, network: Network) {
    val call = calls.current ?: return
    if (call.connected && call.network != network) {
        call.network = network
        calls.recover(call, "network")
    }
}
