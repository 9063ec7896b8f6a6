package app.manifest;

import java.util.List;

/**
 * Suspension state for {@code ManifestLoader.load}.
 */
public final class ManifestLoadContinuation extends q4.c_2 {
    public ManifestStore store;
    public List entries;
    public Object result;
    public int label;
    public final ManifestLoader owner;

    public ManifestLoadContinuation(ManifestLoader owner, q4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this call as a resume, not a fresh call. The low bits still
        // hold the state.
        label |= Integer.MIN_VALUE;
        return ManifestLoader.load(owner, this);
    }
}
