package za.co.selvevo.connect.launcher;

import kotlin.jvm.functions.Function0;

/** Fallback navigate-up handler that never handles the event. */
public final class AlwaysFalse implements Function0 {

    /**
     * The class keeps no state, so this one shared instance serves every caller.
     */
    public static final AlwaysFalse INSTANCE = new AlwaysFalse();

    @Override
    public final Boolean invoke() {
        // Always the same boxed FALSE value, whatever the navigation state.
        return Boolean.FALSE;
    }
}
