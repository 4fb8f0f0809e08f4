/*
 * Collects the string ids used when sending water: the notification channel and title, an HTTP
 * error message and a send-failure message.
 */
package res;

import com.pelmedor.health.R;

/** Ids das strings do envio da água. */
public final class StringRes {
    /**
     * The private constructor leaves the class as a plain constant holder.
     */
    private StringRes() {
    }

    public static final int notificationChannel = R.string.water_channel;
    public static final int notificationTitle = R.string.water_sending_title;
    public static final int httpError = R.string.water_http_error;
    public static final int waterSendFailed = R.string.water_send_failed;
}
