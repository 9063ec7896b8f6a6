/*
 * Checks the media sources and the per-thread random source under Robolectric. UrlSource and
 * BytesSource hand their data to a MediaPlayer through prepare and to a LowLatencyPlayer through
 * attach. ByteArrayDataSource serves positioned reads from a byte array, and
 * ThreadLocalRandomSource gives each thread its own generator. The shared test file holds the ten
 * bytes 0 through 9.
 */
package app.media

import android.media.MediaPlayer
import app.random.ThreadLocalRandomSource
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import player.LowLatencyPlayer

@RunWith(RobolectricTestRunner::class)
class MediaAndRandomTest {
    private val sound = File(RuntimeEnvironment.getApplication().filesDir, "beep.wav").apply { writeBytes(ByteArray(10) { it.toByte() }) }

    @Test
    fun sourcesPrepareAndAttach() {
        // This provider returns default media info for any data source, so the shadow player can
        // accept the sources set below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val url = UrlSource(sound.path, true)
        val player = MediaPlayer()
        url.prepare(player)
        assertEquals(DataSource.toDataSource(sound.path), shadowOf(player).dataSource)
        val bytes = BytesSource(sound.readBytes())
        val bytesPlayer = MediaPlayer()
        bytes.prepare(bytesPlayer)
        // A BytesSource exposes the data source it hands to the player, so the source the shadow
        // recorded can be compared with it.
        assertEquals(DataSource.toDataSource(bytes.dataSource), shadowOf(bytesPlayer).dataSource)

        val lowLatency = LowLatencyPlayer()
        url.attach(lowLatency)
        assertNotNull(lowLatency.soundId)
        lowLatency.release()
        assertNull(lowLatency.soundId)
        // Byte sources cannot be attached to a low-latency player; the attempt fails with this
        // exact message.
        val error = runCatching { bytes.attach(lowLatency) }.exceptionOrNull()
        assertEquals("Bytes sources are not supported on LOW_LATENCY mode yet.", error!!.message)

        assertEquals(url, UrlSource(sound.path, true))
        assertEquals(url.hashCode(), UrlSource(sound.path, true).hashCode())
        assertNotEquals(url, UrlSource(sound.path, false))
        // UrlSource equality covers both the path and the flag, while two BytesSource objects
        // built from equal bytes still count as different.
        assertNotEquals(bytes, BytesSource(sound.readBytes()))
    }

    @Test
    fun byteArrayDataSourceReadsWhatIsLeft() {
        val source = ByteArrayDataSource(sound.readBytes())
        val buffer = ByteArray(4)
        // Reading 4 bytes at offset 8 of the 10-byte source returns only the 2 that are left (8
        // and 9), and the rest of the buffer keeps its zeros. Offset 10 is the end, so the read
        // returns -1.
        assertEquals(2, source.readAt(8, buffer, 0, 4))
        assertArrayEquals(byteArrayOf(8, 9, 0, 0), buffer)
        assertEquals(-1, source.readAt(10, buffer, 0, 4))
    }

    @Test
    fun oneRandomPerThread() {
        val source = ThreadLocalRandomSource()
        assertSame(source.getRandom(), source.getRandom())
        var other: Any? = null
        // A generator fetched on another thread must differ from this thread's.
        thread { other = source.getRandom() }.join()
        assertNotEquals(source.getRandom(), other)
        // nextInt(5, 6) can only give 5, since the upper bound is excluded.
        assertEquals(true, source.nextInt(5, 6) == 5)
    }
}
