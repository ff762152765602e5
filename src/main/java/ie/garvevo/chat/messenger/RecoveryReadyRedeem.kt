/*
 * Suspends while identity.redeemRecovery consumes the given code, returning nothing.
 */
package ie.garvevo.chat.messenger

internal suspend fun MessengerActivity.recoveryReadyRedeem(code: String) {
    identity.redeemRecovery(code)
}
