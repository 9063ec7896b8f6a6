/*
 * Collects plugin installations: install keeps one entry per plugin key in handlers and chains
 * every config block given for that key in configs. The no-argument constructor sets up the maps
 * and a default ConfigBlock. The EngineConfig constructor instead stores the config in handlers
 * and leaves configs null.
 */
package app.registry

import engine.EngineConfig

import functional.ChainedBlock

import platform.PlatformFlags

import plugins.Plugin

import java.io.Serializable
import java.util.LinkedHashMap

class PluginRegistry {

    val handlers: Any

    var configs: Any? = null

    var serializers: Serializable? = null

    var defaults: Any? = null

    var active: Boolean

    var frozen: Boolean

    constructor() {
        handlers = LinkedHashMap<Any?, Any?>()
        configs = LinkedHashMap<Any?, Any?>()
        serializers = LinkedHashMap<Any?, Any?>()
        defaults = ConfigBlock(1)
        active = true
        frozen = true
        PlatformFlags.mode
    }

    constructor(engineConfig: EngineConfig) {
        active = true
        frozen = false
        handlers = engineConfig
    }

    fun install(plugin: Plugin<*, *>, config: (Any?) -> Unit) {
        // The new config block runs after any block already stored for this plugin.
        val configs = this.configs as LinkedHashMap<Any?, Any?>
        val previous = configs[plugin.key] as ((Any?) -> Unit)?
        configs[plugin.key] = ChainedBlock(1, previous, config)
        val handlers = this.handlers as LinkedHashMap<Any?, Any?>
        // Only the first install of a key adds a PluginEntry; later installs just extend that
        // key's config chain.
        if (handlers.containsKey(plugin.key)) {
            return
        }
        handlers[plugin.key] = PluginEntry(plugin, 0)
    }
}
