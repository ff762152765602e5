package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Room

/**
 * The peer's avatar as a download URL (their member avatar in a direct chat, the
 * room's otherwise), or null when they have none.
 */
internal suspend fun avatarUrlOf(peer: String?, room: Room): String? =
    if (peer != null) room.memberAvatarUrl(userId = peer) else room.avatarUrl()
