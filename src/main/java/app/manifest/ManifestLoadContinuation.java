/*
 * Keeps the resumption state of ManifestLoader.load, including the store and entries that load
 * works with. On resume it records the result, sets the label's sign bit and calls the static load
 * with the owner and itself.
 */
package app.manifest;

import coroutines.SuspensionState;

import java.util.List;

/**
 * Suspension state for {@code ManifestLoader.load}.
 */
public final class ManifestLoadContinuation extends SuspensionState {
    public ManifestStore store;
    public List entries;
    public Object result;
    public int label;
    public final ManifestLoader owner;

    public ManifestLoadContinuation(ManifestLoader owner, SuspensionState completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        // The outcome is returned as is, without the wrapping the other states apply.
        return ManifestLoader.load(owner, this);
    }
}
