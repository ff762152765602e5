package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client

/**
 * Confirms a whole-peer block.
 */
internal fun confirmPeerBlock(activity: MessengerActivity, connected: Client, peer: String, title: String) =
    activity.confirmBlock(connected, peer, title, true)
