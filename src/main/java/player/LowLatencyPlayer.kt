/*
 * Holds at most one sound id, in a pool limited to one stream.
 */
package player

import android.media.SoundPool
import app.media.UrlSource

/**
 * Plays short sounds with low latency through a SoundPool: setSource loads the source's file into
 * the pool, release unloads it.
 */
class LowLatencyPlayer(val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(1).build()) {
    /** The pool's id of the loaded sound; null when none is loaded. */
    var soundId: Int? = null

    fun setSource(source: UrlSource) {
        soundId = soundPool.load(source.url.removePrefix("file://"), 1)
    }

    fun release() {
        // Clearing soundId makes a second release do nothing.
        soundId?.let { soundPool.unload(it) }
        soundId = null
    }
}
