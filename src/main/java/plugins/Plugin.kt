package plugins

/** A plugin, installed under its key. */
interface Plugin<C, P> {
    val key: Any
}
