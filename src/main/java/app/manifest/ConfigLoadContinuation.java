/*
 * Holds the saved progress of ConfigLoader.load between resumptions. On resume it stores the
 * incoming result, marks the label, and calls load again with a null first argument and itself.
 */
package app.manifest;

import config.ConfigLoader;
import coroutines.SuspensionState;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Suspension state for {@code ConfigLoader.load}.
 */
public final class ConfigLoadContinuation extends SuspensionState {
    public Object result;
    public int label;
    public final ConfigLoader owner;

    public ConfigLoadContinuation(ConfigLoader owner, SuspensionState completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) throws IOException, URISyntaxException {
        this.result = result;
        // Setting the sign bit makes label negative and keeps its low bits; for example, 1 becomes
        // 0x80000001.
        label |= Integer.MIN_VALUE;
        return owner.load(null, this);
    }
}
