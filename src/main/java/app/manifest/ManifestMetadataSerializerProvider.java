/*
 * Hands callers the single shared ManifestMetadataSerializer instance as a KSerializer.
 */
package app.manifest;

import kotlinx.serialization.KSerializer;

/**
 * Exposes the generated serializer.
 */
public final class ManifestMetadataSerializerProvider {

    public final KSerializer serializer() {

        return ManifestMetadataSerializer.INSTANCE;
    }

}
