package ie.garvevo.chat.messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.start.Screen
import standin.start.World

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @Test
    fun freshInstallShowsSignUp() {
        World.prepare()
        val controller = Robolectric.buildActivity(MessengerActivity::class.java).setup()
        Screen { controller.get() }.await("Activate your Fonvi account")
    }
}
