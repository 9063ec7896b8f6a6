package app.manifest;

/**
 * Exposes the generated serializer.
 */
public final class ManifestListSerializerProvider {

    public final d5.a_2 serializer() {

        // Returns the shared INSTANCE, so every call yields the same object.
        return ManifestListSerializer.INSTANCE;
    }

}
