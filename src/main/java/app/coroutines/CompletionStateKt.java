/*
 * Converts between a plain value that may carry a failure and the state objects kept for
 * completion. A failure found by r4.m_2.d becomes a v_2. A success passes through unchanged, or is
 * wrapped in a w_2 together with a cancellation handler. recoverResult maps a state back again.
 */
package app.coroutines;

import app.coroutines.k_2;
import app.coroutines.v_2;
import app.coroutines.w_2;

public abstract class CompletionStateKt {
    public static final Object recoverResult(Object state, w4.d_2 uCont) {
        // A v_2 state is unwrapped through its field a and r4.n_2.a, while any other state goes to
        // r4.m_2.b as it is.
        if (state instanceof v_2) {
            return r4.m_2.b(r4.n_2.a(((v_2) state).a));
        }
        return r4.m_2.b(state);
    }

    public static final Object toState(Object $this$toState, e5.l_2 onCancellation) {
        Throwable exception = r4.m_2.d($this$toState);
        if (exception == null) {
            if (onCancellation != null) {
                return new w_2($this$toState, onCancellation);
            }
            return $this$toState;
        }
        return new v_2(exception, false, 2, null);
    }

    public static final Object toStateWithoutHandler(Object $this$toState, k_2 job) {
        Throwable exception = r4.m_2.d($this$toState);
        return exception == null ? $this$toState: new v_2(exception, false, 2, null);
    }

    // Default-argument form of toState: bit 0 of the mask drops the cancellation handler.
    public static Object toStateDefault(Object $this$toState, e5.l_2 onCancellation, int i, Object obj) {
        if ((i & 1) != 0) {
            onCancellation = null;
        }
        return toState($this$toState, onCancellation);
    }
}
