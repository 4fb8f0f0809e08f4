/*
 * asChannel hands the Channel and a message to b3.h_2.l, then casts it to zzbr; a Channel of
 * another class throws ClassCastException.
 */
package wearable;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.internal.zzbr;

public abstract class ChannelClientHelper extends ChannelClient {
    static zzbr asChannel(com.google.android.gms.wearable.Channel channel) {
        b3.h_2.l(channel, "channel must not be null");
        return (zzbr) channel;
    }
}
