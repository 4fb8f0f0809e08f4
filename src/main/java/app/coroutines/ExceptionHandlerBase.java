/*
 * Abstract u5.q_2 that is also an e5.l_2, with handleException left to subclasses.
 */
package app.coroutines;

public abstract class ExceptionHandlerBase extends u5.q_2 implements e5.l_2 {
    public abstract void handleException(Throwable cause);
}
