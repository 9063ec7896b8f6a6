/*
 * Describes media by a URL string plus an isLocal flag and compares by both fields; MediaPlayer
 * gets the URL directly, while a LowLatencyPlayer is released and then given this source.
 */
package app.media

import android.media.MediaPlayer

import player.LowLatencyPlayer

class UrlSource(
    val url: String,
    val isLocal: Boolean,
) : Source {
    override fun equals(other: Any?): Boolean =
        if (this === other) true
        else (other is UrlSource &&
                url == other.url &&
                isLocal == other.isLocal)

    /**
     * Combines both fields with the usual 31 multiplier, so sources that are equal here also hash
     * equally.
     */
    override fun hashCode(): Int = url.hashCode() * 31 + isLocal.hashCode()

    override fun toString(): String =
        "UrlSource(url=$url, isLocal=$isLocal)"

    override fun prepare(player: MediaPlayer) {
        player.setDataSource(url)
    }

    override fun attach(player: LowLatencyPlayer) {
        player.release()
        player.setSource(this)
    }
}
