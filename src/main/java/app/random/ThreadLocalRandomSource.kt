/*
 * Supplies a Random by reading randomHolder and casting whatever it returns to Random.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {

    val randomHolder = RandomThreadLocal(0)

    override fun getRandom(): Random {
        val random = randomHolder.get()
        return random as Random
    }

}
