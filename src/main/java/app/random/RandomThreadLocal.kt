/*
 * Each thread's first get creates its own java.util.Random, and later gets reuse it.
 */
package app.random

import java.util.Random

/** One java.util.Random per thread. */
class RandomThreadLocal(val kind: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = Random()
}
