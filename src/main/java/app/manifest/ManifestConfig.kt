/*
 * Holds the manifest's serializable configuration, the StoreConfig wrapper that stores save, and
 * the single version tag V2 that ManifestMetadataSerializer writes.
 */
package app.manifest

import kotlinx.serialization.Serializable

/** The manifest configuration: the app it belongs to and where it reports. */
@Serializable
data class ManifestConfig(val appID: String, val endpoint: String)

/** The configuration a ManifestStore keeps. */
class StoreConfig(val metadata: ManifestMetadata)

enum class ManifestVersion { V2 }
