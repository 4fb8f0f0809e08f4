/*
 * Creates an e_2 bound to whichever thread calls createEventLoop.
 */
package app.coroutines;

import app.coroutines.e_2;
import app.coroutines.w0_2;

public abstract class EventLoopFactory {
    public static final w0_2 createEventLoop() {
        return new e_2(Thread.currentThread());
    }
}
