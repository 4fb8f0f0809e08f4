/*
 * Plain constants holding the resource ids of the sync texts: one channel name, then a title and
 * text pair for each of the three notices (invite, lost permission, refused device).
 */
package app.res;

import com.pelmedor.health.R;

/** Ids das strings dos avisos de sincronizacao. */
public final class StringIds {
    private StringIds() {
    }

    public static final int syncChannelName = R.string.sync_channel_name;
    public static final int inviteTitle = R.string.sync_invite_title;
    public static final int inviteText = R.string.sync_invite_text;
    public static final int permissionLostTitle = R.string.sync_permission_lost_title;
    public static final int permissionLostText = R.string.sync_permission_lost_text;
    public static final int deviceRefusedTitle = R.string.sync_device_refused_title;
    public static final int deviceRefusedText = R.string.sync_device_refused_text;
}
