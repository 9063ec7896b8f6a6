/*
 * Wraps a byte array as a player Source: prepare hands a ByteArrayDataSource to MediaPlayer, while
 * attaching to a LowLatencyPlayer always throws.
 */
package app.media

import android.media.MediaPlayer

import player.LowLatencyPlayer

class BytesSource(dataSource: ByteArray) : Source {
    val dataSource: ByteArrayDataSource = ByteArrayDataSource(dataSource)

    /**
     * Each BytesSource builds its own ByteArrayDataSource, which overrides neither equals nor
     * hashCode, so in effect these compare by identity.
     */
    override fun equals(other: Any?): Boolean =
        if (this === other) true
        else other is BytesSource && dataSource == other.dataSource

    override fun hashCode(): Int = dataSource.hashCode()

    override fun toString(): String =
        "BytesSource(dataSource=$dataSource)"

    override fun prepare(player: MediaPlayer) {
        player.setDataSource(dataSource)
    }

    override fun attach(player: LowLatencyPlayer) {
        throw IllegalStateException("Bytes sources are not supported on LOW_LATENCY mode yet.")
    }
}
