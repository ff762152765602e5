/*
 * Reads the recording on the IO dispatcher, shrinks amplitudes into waveform bars and passes both
 * to attach as a voice attachment.
 */
package ie.garvevo.chat.messenger

import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.AudioInfo
import org.matrix.rustcomponents.sdk.UploadSource

/**
 * Send a recorded m4a as a voice note, with a waveform of at most 100 bars.
 * The file is deleted afterwards, whether or not sending worked.
 */
internal suspend fun PrivateRoom.sendVoiceNote(elapsed: Long, amplitudes: List<Float>, file: File) =
    try {
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        val info = AudioInfo(Duration.ofMillis(elapsed), bytes.size.toULong(), "audio/mp4", null)
        // Chunk size rounds up so at most 100 chunks result, each keeping its loudest value: 250
        // amplitudes give size 3 and 84 bars, and none give no bars.
        val bars = amplitudes.chunked(((amplitudes.size + 99) / 100).coerceAtLeast(1)).map { it.max() }
        attach(UploadSource.Data(bytes, "voice.m4a"), AttachmentKind.Voice(info, bars))
    } finally {
        file.delete()
    }
