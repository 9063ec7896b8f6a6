package app.manifest;

import java.util.List;

/**
 * Interface for writing manifest data.
 */
public interface ManifestStore {

    /**
     * The raw List means the element type is not checked here.
     */
    void save(List entries);

    public void saveConfig(StoreConfig config);

    /**
     * Returns the empty store state.
     */
    public List empty();

}
