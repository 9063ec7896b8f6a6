/*
 * Pairs a plugin with a kind number; ConfigBlock is a config action that leaves its argument
 * untouched.
 */
package app.registry

import plugins.Plugin

class PluginEntry(val plugin: Plugin<*, *>, val kind: Int)

/** A config block that sets nothing. */
class ConfigBlock(val kind: Int) : (Any?) -> Unit {
    override fun invoke(config: Any?) {}
}
