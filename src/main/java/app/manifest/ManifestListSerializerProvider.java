/*
 * Hands callers the single shared ManifestListSerializer instance as a KSerializer.
 */
package app.manifest;

import kotlinx.serialization.KSerializer;

/**
 * Exposes the generated serializer.
 */
public final class ManifestListSerializerProvider {

    public final KSerializer serializer() {

        return ManifestListSerializer.INSTANCE;
    }

}
