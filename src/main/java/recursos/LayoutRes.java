package recursos;

import com.pelmedor.health.R;

/** Ids dos layouts das telas. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int permissionsRationale = R.layout.activity_permissions_rationale;
}
