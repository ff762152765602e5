/*
 * Suspends while identity.redeemPilotCode consumes the given code, returning nothing.
 */
package ie.garvevo.chat.messenger

internal suspend fun MessengerActivity.showPilotCodeRedeem(code: String) {
    identity.redeemPilotCode(code)
}
