/*
 * Trusted web activity delegation service that, once the base service is created, also handles the
 * web app's location delegation commands.
 */
package com.pelmedor.health;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
        registerExtraCommandHandler(new LocationDelegationExtraCommandHandler());
    }
}
