package app.manifest;

/**
 * Exposes the generated serializer.
 */
public final class ManifestMetadataSerializerProvider {

    /**
     * Returns the shared INSTANCE, so every call yields the same object.
     */
    public final d5.a_2 serializer() {

        // The same singleton comes back on each call.
        return ManifestMetadataSerializer.INSTANCE;
    }

}
