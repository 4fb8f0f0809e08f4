package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.os.Bundle;

/**
 * STAND-IN: part of the Trusted Web Activity library stand-in. A handler of the commands that the
 * browser sends to the app's delegation service.
 */
public interface ExtraCommandHandler {
    /** The answer to [command], or null when this handler does not know it. */
    Bundle handleExtraCommand(Context context, String command, Bundle args);
}
