/*
 * Wraps a ManifestConfig as value-style metadata whose version is fixed at ManifestVersion.V2, so
 * equality depends only on the config.
 */
package app.manifest;

/**
 * Metadata indicating the active manifest configuration.
 * The reported version is always {@code ManifestVersion.V2}.
 */
public final class ManifestMetadata {

    public final ManifestConfig config;

    public ManifestMetadata(ManifestConfig config){
        ManifestVersion version = ManifestVersion.V2;

        this.config = config;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ManifestMetadata)) return false;

        ManifestMetadata that = (ManifestMetadata) o;
        // Only config is compared because every instance reports V2; a null config throws
        // NullPointerException here and in hashCode.
        return config.equals(that.config);
    }

    @Override
    public final int hashCode() {
        int result = config.hashCode();
        // For example, a config hash of 5 gives 155 plus V2's hash.
        result = 31 * result + ManifestVersion.V2.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "ManifestMetadata(config=" + config +
                ", version=" + ManifestVersion.V2 + ")";
    }

}
