/*
 * Persists the manifest entries and its configuration as JSON strings in a private
 * SharedPreferences file. Writes use apply, which updates the in-memory preferences at once and
 * writes to disk in the background, so entries() and config() see a save immediately. Reads decode
 * with the same serializers; when nothing is saved, they give an empty list or null.
 */
package app.manifest

import android.content.Context
import kotlinx.serialization.json.Json

/** Keeps the manifest's entries and configuration in the app's preferences. */
class DeviceManifestStore(context: Context) : ManifestStore {
    private val preferences = context.getSharedPreferences("calma_manifest", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun save(entries: List<*>) {
        preferences.edit().putString("entries", Json.encodeToString(ManifestListSerializer, entries as List<String>)).apply()
    }

    override fun saveConfig(config: StoreConfig) {
        // Only the metadata is written; StoreConfig itself is not serialized.
        preferences.edit().putString("config", Json.encodeToString(ManifestMetadataSerializer, config.metadata)).apply()
    }

    override fun empty(): List<*> {
        // Removes only the entries; the config stays.
        preferences.edit().remove("entries").apply()
        return emptyList<String>()
    }

    fun entries(): List<String> =
        preferences.getString("entries", null)?.let { Json.decodeFromString(ManifestListSerializer, it) } ?: emptyList()

    fun config(): ManifestMetadata? =
        preferences.getString("config", null)?.let { Json.decodeFromString(ManifestMetadataSerializer, it) }
}
