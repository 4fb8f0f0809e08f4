package com.google.androidbrowserhelper.locationdelegation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.ExtraCommandHandler;

/**
 * STAND-IN: part of the Trusted Web Activity library stand-in. Answers the web page's location
 * commands with the app's own location permission: "checkLocationPermission" gives "granted";
 * "getLocation" gives the latest known fix ("latitude", "longitude", "accuracy") or an "error".
 */
public class LocationDelegationExtraCommandHandler implements ExtraCommandHandler {

    @Override
    public Bundle handleExtraCommand(Context context, String command, Bundle args) {
        Bundle answer = new Bundle();
        boolean granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if ("checkLocationPermission".equals(command)) {
            answer.putBoolean("granted", granted);
            return answer;
        }
        if (!"getLocation".equals(command)) return null;
        if (!granted) {
            answer.putString("error", "permission");
            return answer;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
        }
        if (best == null) {
            answer.putString("error", "unavailable");
        } else {
            answer.putDouble("latitude", best.getLatitude());
            answer.putDouble("longitude", best.getLongitude());
            answer.putFloat("accuracy", best.getAccuracy());
        }
        return answer;
    }
}
