/*
 * Creates encrypted private group rooms, reads a group's joined and invited members, and applies
 * member actions based on power levels 0, 50 and 100. `manageParticipant` always calls `roster`
 * first, so `roster`'s room checks guard every action. The `roster` result also carries the
 * caller's own entry and whether they may invite or kick.
 */
package ie.garvevo.chat.messenger

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MembershipState
import org.matrix.rustcomponents.sdk.PowerLevel
import org.matrix.rustcomponents.sdk.PowerLevels
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomHistoryVisibility
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.UserPowerLevelUpdate
import org.matrix.rustcomponents.sdk.use
import uniffi.matrix_sdk_base.EncryptionState

@Throws(ClientException::class)
suspend fun Client.createPrivateGroup(title: String, people: List<String>): Room {
    // Throws IllegalArgumentException before any request unless the title has 1 to 80 characters
    // and at least one person is given.
    require(title.length in 1..80 && people.isNotEmpty())
    // Only level 100 may change the power levels themselves.
    val powerLevels = PowerLevels(
        0, 0, 100, 100, 50, 100, 50, null,
        emptyMap(), mapOf("m.room.power_levels" to 100)
    )
    val params = CreateRoomParameters(
        name = title, isEncrypted = true, isDirect = false,
        visibility = RoomVisibility.Private, preset = RoomPreset.PRIVATE_CHAT,
        invite = people.distinct(), powerLevelContentOverride = powerLevels,
        historyVisibilityOverride = RoomHistoryVisibility.Joined,
    )
    val id = createRoom(params)
    return awaitRoomRemoteEcho(id)
}

suspend fun Room.roster(): GroupRoster {
    // Throws IllegalStateException unless the group is joined, not direct and encrypted.
    check(membership() == Membership.JOINED && !isDirect() && encryptionState() == EncryptionState.ENCRYPTED)
    // Collect joined and invited members, reading the iterator chunk by chunk.
    val people = members().use { iterator ->
        buildList {
            // The sequence ends at the first null or empty chunk, so 64-member reads repeat until
            // the iterator is exhausted.
            generateSequence { iterator.nextChunk(64u).takeUnless { it.isNullOrEmpty() } }.forEach { chunk ->
                chunk.forEach { member ->
                    val invited = member.membership is MembershipState.Invite
                    // Members in any other state are skipped; an ambiguous or blank display name
                    // falls back to the user id.
                    if (invited || member.membership is MembershipState.Join) add(Participant(
                        member.userId,
                        member.displayName?.takeIf { !member.isNameAmbiguous && it.isNotBlank() } ?: member.userId,
                        when (val level = member.powerLevel) {
                            // Maps to Long.MAX_VALUE so an infinite level outranks every numeric
                            // level.
                            PowerLevel.Infinite -> Long.MAX_VALUE
                            is PowerLevel.Value -> level.value
                        },
                        invited))
                }
            }
        }
    }
    // Throws NoSuchElementException if the own user is not joined or invited.
    val me = people.first { it.id == ownUserId() }
    return getPowerLevels().use { powers ->
        GroupRoster(people.sortedBy { it.name.lowercase() }, me,
            me.level >= 50L && powers.canOwnUserInvite(), me.level >= 50L && powers.canOwnUserKick())
    }
}

/**
 * Commands match exact strings; any other string raises IllegalStateException.
 */
suspend fun Room.manageParticipant(peer: String, command: String) {
    val view = roster()
    val target = view.members.first { it.id == peer }
    // The caller must strictly outrank the target, so a level-50 admin cannot act on another
    // level-50 admin.
    require(view.me.id != peer && view.me.level > target.level)
    when (command) {
        "Make member" -> {
            check(view.me.level >= 100L && !target.invited && target.level < 100L)
            updatePowerLevelsForUsers(listOf(UserPowerLevelUpdate(peer, 0L)))
        }
        "Make admin" -> {
            check(view.me.level >= 100L && !target.invited && target.level < 100L)
            updatePowerLevelsForUsers(listOf(UserPowerLevelUpdate(peer, 50L)))
        }
        "Remove", "Cancel invitation" -> {
            // "Remove" applies only to joined members and "Cancel invitation" only to invited
            // ones; both need the kick right and a target below 50.
            check(view.kick && target.level < 50L && target.invited == (command == "Cancel invitation"))
            kickUser(peer, null)
        }
        else -> error("Invalid member action")
    }
}
