/*
 * The start: builds the device under Robolectric (keystore, address book, identity, homeserver and
 * update stand-ins), launches MessengerActivity and then follows lines on standard input, printing
 * the screen after each. Besides the user's taps it plays the device's part, the services' admin
 * part and the other people, who act through the stand-ins and the app's own classes. `help` lists
 * the lines it takes.
 */
package standin.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.webkit.MimeTypeMap
import ie.garvevo.chat.messenger.AudioLink
import ie.garvevo.chat.messenger.MessengerActivity
import ie.garvevo.chat.messenger.PrivateRoom
import ie.garvevo.chat.messenger.SessionVault
import ie.garvevo.chat.messenger.createPrivateGroup
import java.io.File
import java.net.URLConnection
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener
import org.matrix.rustcomponents.sdk.ImageInfo
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomHistoryVisibility
import org.matrix.rustcomponents.sdk.RoomMessageLikeEvent
import org.matrix.rustcomponents.sdk.RoomMessageLikeEventsListener
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.StandInHomeservers
import org.matrix.rustcomponents.sdk.UploadSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import standin.device.DeviceContacts
import standin.device.DeviceNetwork
import standin.hosts.IdentityService
import standin.hosts.UpdateService
import standin.keystore.AndroidKeyStoreProvider
import uniffi.ruma_events.messageLikeEventTypeFromString

/** The device and the services around it, made ready for the app of this Robolectric run. */
object World {
    /**
     * Set once the first prepare has published the release, so preparing this World again starts
     * the update service without publishing it a second time.
     */
    private var published = false
    /**
     * Filled in by prepare; reading it before prepare has run throws, as any unset lateinit
     * property does.
     */
    lateinit var contacts: DeviceContacts

    fun prepare(app: Application = RuntimeEnvironment.getApplication()) {
        AndroidKeyStoreProvider.install()
        IdentityService.start()
        if (!published) UpdateService.start().publish("1.3.36").also { published = true }
        // Runs on every prepare, unlike the publish above it.
        UpdateService.installSigner(app)
        contacts = DeviceContacts.install()
        // The phone is on an Irish network, which is how the contacts provider normalizes local numbers.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("ie")
        // The device's table of file types, which Robolectric leaves empty.
        mapOf("png" to "image/png", "jpg" to "image/jpeg", "mp4" to "video/mp4").forEach { (extension, type) ->
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, type)
        }
    }

    /** The device's active SIM card with [number] as the carrier gives it (local form, Ireland). */
    fun sim(number: String) {
        // Gives the device one active subscription, with id 1 and Irish country, and sets the
        // number on that same id.
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager::class.java))
        manager.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setCountryIso("ie").buildSubscriptionInfo()))
        // A number in international form is stored in local form, so "+35312345678" becomes
        // "012345678"; any other number is stored as given.
        manager.setPhoneNumber(1, if (number.startsWith("+353")) "0" + number.removePrefix("+353") else number)
    }

    /** The signed-in user's Matrix id, as the app saved it. */
    fun me(): String = checkNotNull(SessionVault(RuntimeEnvironment.getApplication()).session()).userId
}

/** Another person with an account, acting through a Matrix client of their own. */
class Person(val phone: String, session: Session) {
    /**
     * The client is built and restored from the account's session at once, so every later action
     * of this person runs signed in as them.
     */
    private val client = runBlocking {
        ClientBuilder().homeserverUrl(session.homeserverUrl).build().apply { restoreSession(session) }
    }
    /**
     * The call in progress, as its id and live link; null when there is none. dial, answer and a
     * renew set it; end and the peer's end or reject clear it.
     */
    private var call: Pair<String, AudioLink>? = null
    /**
     * Id and SDP of the latest offer a peer sent; answer reads it, and a newer offer replaces it.
     */
    private var offer: Pair<String, String>? = null
    /**
     * Ids of rooms already subscribed to, so that room can be called on every action without
     * adding a second listener to the same room.
     */
    private val watched = mutableSetOf<String>()

    fun accept() = runBlocking {
        // Joins every pending invite, including groups the app created, so those rooms count as
        // joined afterwards.
        client.rooms().filter { it.membership() == Membership.INVITED }.forEach { it.join() }
    }

    /** The joined direct room with [peer], reserved and created as the app does when there is none. */
    fun room(peer: String): Room = runBlocking {
        // Accepting first lets a direct room the app already invited them to be found by the
        // search below, so no second room is made.
        accept()
        (client.rooms().firstOrNull {
            it.membership() == Membership.JOINED && it.isDirect() && peer in it.activeHumanMemberIds()
        } ?: run {
            // No joined direct room with the peer: the identity service is asked to reserve one
            // for the pair. A reserved room is joined if still only invited; otherwise a new
            // encrypted direct room inviting the peer is created, committed with the reservation's
            // lease, and awaited until the server echoes it.
            val reservation = IdentityService.live(phone, "reserve", peer)
            // The has and isNull checks keep a missing or JSON null room_id from being taken as a
            // room id.
            reservation.optString("room_id").takeIf { reservation.has("room_id") && !reservation.isNull("room_id") }
                ?.let { checkNotNull(client.getRoom(it)).apply { if (membership() == Membership.INVITED) join() } }
                ?: client.createRoom(
                    CreateRoomParameters(
                        name = null, isEncrypted = true, isDirect = true,
                        visibility = RoomVisibility.Private, preset = RoomPreset.PRIVATE_CHAT,
                        invite = listOf(peer), historyVisibilityOverride = RoomHistoryVisibility.Invited,
                    ),
                ).also { IdentityService.live(phone, "commit", peer, it, reservation.optString("lease")) }
                    .let { client.awaitRoomRemoteEcho(it) }
        }).also(::watch)
    }

    /**
     * Each message opens the room wrapper and closes it again once it is sent.
     */
    fun say(peer: String, text: String) = runBlocking { PrivateRoom.open(room(peer)).use { it.send(text) } }

    /** Reads the chat with [peer] up to its latest message: a read receipt. */
    fun read(peer: String) = runBlocking {
        // Puts a READ receipt on the timeline's latest event; with no event in the room it fails
        // with "Nothing to read".
        room(peer).timeline().let { it.sendReadReceipt(ReceiptType.READ, checkNotNull(it.latestEventId()) { "Nothing to read" }) }
    }

    /**
     * Sends a single typing-started notice.
     */
    fun typing(peer: String) = runBlocking { PrivateRoom.open(room(peer)).use { it.typing(true) } }

    /** One presence heartbeat of their app, as MatrixSync sends it while the app is open. */
    fun online() = IdentityService.live(phone, "heartbeat")

    /** Sets the picture [file] as their profile photo on the homeserver. */
    fun avatar(file: File) = StandInHomeservers.at(client.session().homeserverUrl)
        .setAvatar(client.session().userId, file.readBytes(), checkNotNull(URLConnection.guessContentTypeFromName(file.name)) { "Not a picture: $file" })

    /** Turns on encrypted backup for their account, as the app's backup screen does, and returns its recovery key. */
    fun backup(): String = runBlocking {
        client.encryption().use {
            it.enableRecovery(false, null, object : EnableRecoveryProgressListener { override fun onUpdate(status: EnableRecoveryProgress) = Unit })
        }
    }

    /** Creates a private group named [title] and invites [peer], as the app's own groups do. */
    fun group(peer: String, title: String) = runBlocking { client.createPrivateGroup(title, listOf(peer)) }

    /** Sends the picture [file] to [peer]. */
    fun photo(peer: String, file: File) = runBlocking {
        // ImageIO.read gives null for a file it cannot decode, which becomes the "Not a picture"
        // error here.
        val image = checkNotNull(ImageIO.read(file)) { "Not a picture: $file" }
        // Height comes before width: a 640×480 photo.png of 12345 bytes gives ImageInfo(480, 640,
        // "image/png", 12345), the MIME type taken from the file's extension.
        val info = ImageInfo(image.height.toULong(), image.width.toULong(), "image/${file.extension}", file.length().toULong())
        // The bytes are uploaded under the name image.<extension>, whatever the file is called.
        PrivateRoom.open(room(peer)).use { it.attach(UploadSource.Data(file.readBytes(), "image.${file.extension}"), AttachmentKind.Image(info)) }
    }

    /** Starts a call to [peer] with an offer from an AudioLink, as the app's calls do. */
    fun dial(peer: String) = runBlocking {
        val room = room(peer)
        val link = link(peer, room.id())
        // A fresh random id names this call in every signal that belongs to it.
        val id = UUID.randomUUID().toString()
        // Stored before the offer goes out, so an answer the watcher hears is matched to this call
        // by its id.
        call = id to link
        signal(room, id, "offer", peer, link.local(true))
    }

    /** Answers the latest offer from [peer]. */
    fun answer(peer: String) = runBlocking {
        // Fails with "No call to answer" when no offer has arrived.
        val (id, sdp) = checkNotNull(offer) { "No call to answer" }
        val room = room(peer)
        val link = link(peer, room.id())
        call = id to link
        // The peer's offer is handed to the link before its local description is taken, as the
        // offer/answer order needs.
        link.remote(sdp, true)
        signal(room, id, "answer", peer, link.local(false))
    }

    fun end(peer: String) = runBlocking {
        // Fails with "No call" when nothing is in progress.
        val (id, link) = checkNotNull(call) { "No call" }
        // The end signal goes out before the link is closed, then the call is forgotten.
        signal(room(peer), id, "end", peer, null)
        link.close()
        call = null
    }

    /** Loses the network mid-call: the link goes without a word to the peer, and the call stays. */
    fun drop() = call?.second?.close()

    /**
     * Each link gets the identity service's "turn" answer for this person, peer and room; its
     * updates are printed as lines starting "── call:".
     */
    private fun link(peer: String, room: String) =
        AudioLink(RuntimeEnvironment.getApplication(), IdentityService.live(phone, "turn", peer, room)) {
            println("── call: $it")
        }

    /**
     * revision is 0 except on "renewed", which repeats the renew's revision. org.json drops a key
     * put with a null value, so an end signal carries no sdp key at all.
     */
    private suspend fun signal(room: Room, id: String, kind: String, peer: String, sdp: String?, revision: Int = 0) =
        room.sendRaw(TYPE, JSONObject().put("id", id).put("kind", kind).put("revision", revision).put("to", peer).put("sdp", sdp).toString())

    private fun watch(room: Room) {
        // add is false for a room already in the set, so each room is subscribed only once.
        if (!watched.add(room.id())) return
        room.subscribeToMessageLikeEvents(messageLikeEventTypeFromString(TYPE), object : RoomMessageLikeEventsListener {
            override fun call(event: RoomMessageLikeEvent) {
                val json = JSONObject(event.contentJson)
                // Their own signals come back through the subscription too; skipping them keeps an
                // offer they sent from being stored as one to answer.
                if (event.sender == client.session().userId) return
                // A signal with no kind reads as an empty string here and, like any unknown kind,
                // is ignored.
                when (json.optString("kind")) {
                    "offer" -> offer = json.getString("id") to json.getString("sdp")
                    "answer" -> call?.takeIf { it.first == json.getString("id") }
                        ?.let { runBlocking { it.second.remote(json.getString("sdp"), false) } }
                    // The caller moved its media path: answer its new offer on a fresh link, then drop the old one.
                    "renew" -> call?.takeIf { it.first == json.getString("id") }?.let { (id, old) ->
                        runBlocking {
                            // The new offer goes to a fresh link, which answers it with its own
                            // local description.
                            val link = link(event.sender, room.id()).also { link -> link.remote(json.getString("sdp"), true) }
                            // Swapped in before replying, so later answers and ends with the same
                            // id reach the new link.
                            call = id to link
                            signal(room, id, "renewed", event.sender, link.local(false), json.getInt("revision"))
                            // The old link is closed only once the new one is in place and
                            // answered.
                            old.close()
                        }
                    }
                    "end", "reject" -> call?.second?.close().also { call = null }
                }
            }
        })
    }

    companion object {
        /**
         * Used both for sending signals and for the subscription filter, so the two always agree
         * on the event type.
         */
        const val TYPE = "ie.garvevo.safechat.call.v1"
    }
}

/**
 * Native graphics mode makes Robolectric draw views with real pixels, so screenshots show the
 * screen as rendered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Keyed by the username given on the person line, which "as" lines look up.
     */
    private val people = mutableMapOf<String, Person>()
    /**
     * Contact name to the data URI its add returned, which "pick contact" hands back as the picked
     * result.
     */
    private val picks = mutableMapOf<String, Uri>()
    /**
     * Replaced by every launch, so it is always the current messenger.
     */
    private lateinit var controller: ActivityController<MessengerActivity>
    /**
     * Other activities that are running; after each line the finished ones are destroyed and
     * dropped.
     */
    private val others = mutableListOf<ActivityController<Activity>>()
    /**
     * Screen and Device take the activity through a lambda, so they follow the new controller
     * after a restart or relaunch.
     */
    private val screen = Screen { controller.get() }
    private val device = Device { controller.get() }
    /**
     * True between leave and comeBack; open and restart use it to know whether the messenger is
     * stopped.
     */
    private var away = false

    private fun launch(intent: Intent? = null) {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MessengerActivity::class.java, intent).setup()
        controller.windowFocusChanged(true)
        away = false
        device.forget()
    }

    /** The system hands the app's own activity [intent] on: to the running messenger, or to a new activity. */
    private fun open(intent: Intent) {
        // An intent for any other activity creates that activity instead of reaching the
        // messenger.
        if (intent.component?.className != MessengerActivity::class.java.name) {
            // Created as the system does: one that finishes at once is destroyed, others run until they finish.
            @Suppress("UNCHECKED_CAST")
            val other = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            // An activity that finishes during onCreate is destroyed at once; any other one is
            // taken to visible and kept until it finishes.
            if (other.get().isFinishing) other.destroy() else others += other.start().postCreate(null).resume().visible()
        } else if (controller.get().isDestroyed) launch(intent)
        else {
            // A stopped messenger is brought back first, so the intent reaches a resumed activity.
            if (away) comeBack()
            controller.newIntent(intent)
        }
    }

    /**
     * Like pressing Home: the window loses focus, then the activity is paused and stopped.
     */
    private fun leave() { controller.windowFocusChanged(false); controller.pause().stop(); away = true }
    /**
     * The reverse of leave: restart, resume, then focus.
     */
    private fun comeBack() { controller.restart().resume().windowFocusChanged(true); away = false }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The world is prepared before launch, so the keystore, services and address book exist
        // when the activity starts.
        World.prepare(app)
        launch()
        // Two seconds of idle let startup work finish before the first screen is printed.
        screen.idle(2.0)
        // Intents the device produced are passed to open before the screen is printed.
        print(device.news(::open) + screen.show())
        // Runs until standard input ends, when readLine returns null.
        for (line in generateSequence(::readLine)) {
            // A blank line splits to a single empty word, which the "" case below treats like
            // show.
            val words = line.trim().split(Regex("\\s+"))
            // Everything after the first space: for "type Name = Ann Lee" rest is "Name = Ann
            // Lee", split into the hint "Name" and the text "Ann Lee".
            val rest = line.trim().substringAfter(' ', "")
            println("> ${line.trim()}")
            // A failing line, including one with too few words, prints "!! message" and the loop
            // goes on; since runCatching is inline, quit's return still ends run itself.
            runCatching {
                // "tap notification 2 Reply" taps action Reply on notification 2; with no action
                // word the notification itself is tapped.
                when (words[0]) {
                    "tap" -> if (words.getOrNull(1) == "notification") device.tapNotification(words[2].toInt(), words.drop(3).joinToString(" ").ifEmpty { null })
                        else screen.tap(rest)
                    "press" -> screen.longPress(rest)
                    "type" -> screen.type(rest.substringBefore(" = "), rest.substringAfter(" = "))
                    "back" -> screen.back()
                    "wait" -> screen.idle(words[1].toDouble())
                    "show", "" -> Unit
                    "shot" -> screen.shot(File(words[1])).also { println("saved ${words[1]}") }
                    "allow", "deny" -> device.answer(words[0] == "allow")
                    "pick" -> if (words[1] == "contact") device.result(Activity.RESULT_OK, Intent().setData(checkNotNull(picks[words[2]]) { "No contact ${words[2]}" }), 201..201)
                        else device.result(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile.also { check(it.isFile) { "No file $it" } })), 2301..2303)
                    "ok" -> device.result(Activity.RESULT_OK)
                    "cancel" -> device.result(Activity.RESULT_CANCELED)
                    "open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).setClassName(app, MessengerActivity::class.java.name))
                    "leave" -> leave()
                    "return" -> comeBack()
                    "notifications" -> print(device.notifications())
                    "boot" -> device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                    "updated" -> device.broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
                    "restart" -> { if (!away) leave(); controller.destroy(); launch() }
                    "sim" -> World.sim(words[1])
                    "offline" -> DeviceNetwork.offline()
                    "online" -> DeviceNetwork.online()
                    "contact" -> picks[words[1]] = World.contacts.add(words[1], *words.drop(2).toTypedArray())
                    "grant" -> shadowOf(app).grantPermissions(*words.drop(1).map { "android.permission.$it" }.toTypedArray())
                    "mode" -> IdentityService.setActivationMode(words[1], words.getOrNull(2))
                    "otp" -> println("code: ${IdentityService.lastOtp(words[1])}")
                    "approve" -> println(
                        if (words[1] == "pilot") "code: ${IdentityService.approvePilot(words[2])}"
                        else "code: ${IdentityService.approveRecovery(IdentityService.pendingRecoveries().last())}"
                    )
                    "person" -> people[words[1]] = Person(
                        words[3], IdentityService.createAccount(words[2], words[1], words[3], words.drop(4)),
                    )
                    "as" -> checkNotNull(people[words[1]]) { "No person ${words[1]}" }.let { person ->
                        when (words[2]) {
                            "accept" -> person.accept()
                            "say" -> person.say(World.me(), words.drop(3).joinToString(" "))
                            "read" -> person.read(World.me())
                            "typing" -> person.typing(World.me())
                            "group" -> person.group(World.me(), words.drop(3).joinToString(" "))
                            "photo" -> person.photo(World.me(), File(words[3]))
                            "online" -> person.online()
                            "avatar" -> person.avatar(File(words[3]).also { check(it.isFile) { "No file $it" } })
                            "backup" -> println("recovery key: ${person.backup()}")
                            "call" -> person.dial(World.me())
                            "answer" -> person.answer(World.me())
                            "end" -> person.end(World.me())
                            else -> error("as NAME accept|say TEXT|read|typing|online|group NAME|photo FILE|avatar FILE|backup|call|answer|end")
                        }
                    }
                    "quit" -> return
                    else -> println(HELP)
                }
                // Each line is followed by idling, so the work it posted settles before the screen
                // is printed.
                screen.idle()
            }.onFailure { println("!! ${it.message}") }
            // Finished activities are taken through pause, stop and destroy, then removed from the
            // list.
            others.removeAll { it.get().isFinishing.also { done -> if (done) it.pause().stop().destroy() } }
            print(device.news(::open) + screen.show())
        }
    }

    companion object {
        /**
         * Printed for any first word that no case matches.
         */
        const val HELP = """lines: tap TEXT | press TEXT | type HINT = TEXT | back | wait SECONDS | show | shot FILE.png
  allow | deny | pick FILE | pick contact NAME | ok | cancel | open URL | leave | return | restart
  notifications | tap notification N [ACTION] | boot | updated | sim NUMBER | offline | online
  contact NAME NUMBER... | grant PERMISSION... (e.g. READ_CONTACTS)
  mode otp sms|whatsapp | mode pilot | otp PHONE | approve pilot PHONE | approve recovery
  person USERNAME NAME PHONE [SAVED_NUMBER...]
  as USERNAME accept|say TEXT|read|typing|online|group NAME|photo FILE|avatar FILE|backup|call|answer|end
  quit"""
    }
}

fun main() {
    // The start runs as a JUnit test, so Robolectric's runner sets up the sandboxed device around
    // run.
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // Failure traces are printed first; the exit code is 0 when the run succeeded and 1 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
