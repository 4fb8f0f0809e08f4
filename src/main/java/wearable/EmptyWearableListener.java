/*
 * Implements a_2 while declaring no fields or methods of its own.
 */
package wearable;

import com.google.android.gms.wearable.a_2;

public final class EmptyWearableListener implements a_2 {
}
