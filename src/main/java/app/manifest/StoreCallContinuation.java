/*
 * Carries the resumption state of ManifestStoreClient.fetch. On resume it records the incoming
 * result, sets the label's sign bit and calls fetch again with itself, then wraps a finished value
 * in a WrappedResult.
 */
package app.manifest;

import coroutines.SuspensionState;
import coroutines.WrappedResult;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Suspension state for {@code ManifestStoreClient.fetch}.
 */
public final class StoreCallContinuation extends SuspensionState {
    public Object result;
    public int label;
    public final ManifestStoreClient owner;

    public StoreCallContinuation(ManifestStoreClient owner, SuspensionState completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        Object outcome = owner.fetch(null, this);
        // The suspension marker is matched by identity and returned unwrapped, so callers can tell
        // that fetch paused.
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        // Wrap the finished value as a result
        return new WrappedResult(outcome);
    }
}
