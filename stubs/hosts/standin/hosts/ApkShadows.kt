/*
 * Stand-ins for pieces of the device that Robolectric lacks or replaces and that the platform's APK
 * parser needs when it verifies an APK signature (PackageManager.getPackageArchiveInfo, as
 * AppUpdates.isSignedUpdate calls it on a downloaded release):
 * - MappedApkDataShadow: android.util.apk.MemoryMappedFileDataSource maps the file with mmap and
 *   wraps the memory in Android's own DirectByteBuffer constructor, which the JVM does not have;
 *   here the same region of the file is read and handed to the digester.
 * - IncrementalFileShadow: a file is never on the incremental file system here (IncFS is a kernel
 *   feature of the device), which Android's native check would report.
 * - SigningInfoShadow: Robolectric's own shadow of SigningInfo answers only signers a test set on
 *   it, so a parsed APK would report none; this empty shadow takes its place, letting the
 *   platform's SigningInfo read the signing details as it does on a device.
 * The start and the tests register the three, e.g. @Config(shadows = [MappedApkDataShadow::class,
 * IncrementalFileShadow::class, SigningInfoShadow::class]) or "shadows=" in robolectric.properties.
 */
package standin.hosts

import android.content.pm.SigningInfo
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class MappedApkDataShadow {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val type = real.javaClass
        fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val start = field("mFilePosition") as Long + offset
        val buffer = ByteBuffer.allocate(size)
        // The channel is not closed: that would close the descriptor the verifier still owns.
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buffer.hasRemaining()) if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, type.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class IncrementalFileShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = false
    }
}

@Implements(SigningInfo::class)
class SigningInfoShadow
