/*
 * Exposes an in-memory byte array to Android media APIs as a MediaDataSource; every read copies
 * straight from data, and close has nothing to release.
 */
package app.media

import android.media.MediaDataSource

import kotlin.math.min

class ByteArrayDataSource(val data: ByteArray) :
    MediaDataSource() {

    @Synchronized
    override fun close() {}

    @Synchronized
    override fun getSize(): Long {
        return data.size.toLong()
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // A position at or past data.size means end of stream, which is reported as -1.
        if (position >= data.size) {
            return -1
        } else {
            // Clamp to remaining data
            val readSize = min(size.toLong(), data.size - position).toInt()
            // Example: with 10 bytes, position 8 and size 4, readSize is 2, so data[8] and data[9]
            // land at buffer[offset] onward.
            System.arraycopy(data, position.toInt(), buffer, offset, readSize)
            return readSize
        }
    }
}
