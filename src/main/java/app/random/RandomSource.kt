/*
 * Adapts a java.util.Random, fetched from getRandom on every call, to Kotlin's Random.
 */
package app.random

import java.util.Random

/** Random numbers drawn from the java.util.Random that getRandom gives. */
abstract class RandomSource : kotlin.random.Random() {

    abstract fun getRandom(): Random

    /**
     * Keeps the top bitCount bits, so 8 gives a value in 0..255; for 0 the mask is 0 and the
     * result is 0.
     */
    override fun nextBits(bitCount: Int): Int =
        getRandom().nextInt().ushr(32 - bitCount).and(-bitCount shr 31)
}
