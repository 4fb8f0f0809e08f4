/*
 * Abstract w0_2 whose subclass supplies the thread it runs on. Delayed resumes are handed to
 * k0_2.n, and unparkThread wakes the loop's thread.
 */
package app.coroutines;

import java.util.concurrent.locks.LockSupport;

import app.coroutines.k0_2;
import app.coroutines.w0_2;
import app.coroutines.x0_2;

public abstract class ThreadEventLoop extends w0_2 {
    protected abstract Thread getThread();

    protected void scheduleResumeAfterDelay(long timeMillis, x0_2.b_2 task) {
        k0_2.n.v0(timeMillis, task);
    }

    // Wakes the loop's thread only when called from another thread.
    protected final void unparkThread() {
        Thread it = getThread();
        // The unpark is skipped when the caller is the loop's own thread, because that thread is
        // already running.
        if (Thread.currentThread() != it) {
            o5.c_2.a();
            LockSupport.unpark(it);
        }
    }
}
