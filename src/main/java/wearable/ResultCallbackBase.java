/*
 * Delivers at most one result: complete hands the result to the stored c_2 through a, then drops
 * the reference, so later calls do nothing.
 */
package wearable;

import z2.c_2;

abstract class ResultCallbackBase extends BaseWearableCallbacks {
    private c_2 callback;

    public ResultCallbackBase(c_2 callback) {
        this.callback = callback;
    }

    public final void complete(Object result) {
        c_2 pending = this.callback;
        if (pending != null) {
            pending.a(result);
            this.callback = null;
        }
    }
}
