/*
 * Lets one sound be played by either a MediaPlayer or the low-latency player.
 */
package app.media

import android.media.MediaPlayer
import player.LowLatencyPlayer

/** A sound to play: prepared on a MediaPlayer, or attached to the low-latency player. */
interface Source {
    fun prepare(player: MediaPlayer)

    fun attach(player: LowLatencyPlayer)
}
