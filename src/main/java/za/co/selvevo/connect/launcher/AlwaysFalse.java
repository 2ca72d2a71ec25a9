package za.co.selvevo.connect.launcher;

import f3.a_2;

/** Fallback navigate-up handler that never handles the event. */
public final class AlwaysFalse implements a_2 {

    /**
     * The class keeps no state, so this one shared instance serves every caller.
     */
    public static final AlwaysFalse INSTANCE = new AlwaysFalse();

    @Override
    public final Boolean a() {
        // Always the same boxed FALSE value, whatever the navigation state.
        return Boolean.FALSE;
    }
}
