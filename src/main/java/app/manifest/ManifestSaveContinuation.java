/*
 * Carries the resumption state of ManifestRepository.save, including the entries being saved. On
 * resume it records the result, sets the label's sign bit and calls save again with itself.
 */
package app.manifest;

import coroutines.SuspensionState;
import coroutines.WrappedResult;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.List;

/**
 * Suspension state for {@code ManifestRepository.save}.
 */
public final class ManifestSaveContinuation extends SuspensionState {
    public List entries;
    public Object result;
    public int label;
    public final ManifestRepository owner;

    public ManifestSaveContinuation(ManifestRepository owner, SuspensionState completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        Object outcome = owner.save(null, this);
        // A suspension marker is passed through unchanged, so callers see that save paused; any
        // other value from save is boxed in a WrappedResult.
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        // Wrap the finished value as a result
        return new WrappedResult(outcome);
    }
}
