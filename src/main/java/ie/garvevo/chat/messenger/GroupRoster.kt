/*
 * Bundles a group's member list, the me participant, and the invite and kick flags.
 */
package ie.garvevo.chat.messenger

data class GroupRoster(
  val members: List<Participant>,
  val me: Participant,
  val invite: Boolean,
  val kick: Boolean,
)
