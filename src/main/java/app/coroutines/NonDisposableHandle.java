package app.coroutines;

import app.coroutines.l1_2;
import app.coroutines.q_2;
import app.coroutines.t0_2;

// Handle with nothing to dispose, no parent, and that never handles a child's cancellation.
public final class NonDisposableHandle implements t0_2, q_2 {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    private NonDisposableHandle() {
    }

    @Override
    public void d() {
    }

    @Override
    public boolean e(Throwable cause) {
        // Always false, whatever the cause.
        return false;
    }

    @Override
    public l1_2 getParent() {
        return null;
    }

    @Override
    public String toString() {
        return "NonDisposableHandle";
    }
}
