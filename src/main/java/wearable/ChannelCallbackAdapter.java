/*
 * Adapts a ChannelClient.a_2 callback to the a_3 listener interface. Each event method passes the
 * incoming Channel through ChannelClientHelper.asChannel and forwards it with its ints, and
 * equality and hash code follow the wrapped callback.
 */
package wearable;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;

public final class ChannelCallbackAdapter implements com.google.android.gms.wearable.a_2.a_3 {
    private final ChannelClient.a_2 callback;

    public ChannelCallbackAdapter(ChannelClient.a_2 callback) {
        this.callback = callback;
    }

    /**
     * The method letters do not line up: a forwards to d, b to a, c to b and d to c, so renaming
     * either side means keeping this mapping.
     */
    @Override
    public final void a(Channel channel, int first, int second) {
        this.callback.d(ChannelClientHelper.asChannel(channel), first, second);
    }

    @Override
    public final void b(Channel channel, int first, int second) {
        this.callback.a(ChannelClientHelper.asChannel(channel), first, second);
    }

    @Override
    public final void c(Channel channel) {
        this.callback.b(ChannelClientHelper.asChannel(channel));
    }

    @Override
    public final void d(Channel channel, int first, int second) {
        this.callback.c(ChannelClientHelper.asChannel(channel), first, second);
    }

    /**
     * Two adapters around equal callbacks compare equal, so an adapter built later from the same
     * callback matches an earlier one.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            return this.callback.equals(((ChannelCallbackAdapter) obj).callback);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.callback.hashCode();
    }
}
