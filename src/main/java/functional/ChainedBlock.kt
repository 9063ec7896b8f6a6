/*
 * Each call runs the whole previous chain before its own block, so the earliest-linked block runs
 * first.
 */
package functional

/** A config block that runs [previous], if any, then [block]. */
class ChainedBlock(val kind: Int, val previous: ((Any?) -> Unit)?, val block: (Any?) -> Unit) : (Any?) -> Unit {
    override fun invoke(config: Any?) {
        previous?.invoke(config)
        block(config)
    }
}
