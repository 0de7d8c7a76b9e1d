package io.quarafen.quarafen;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services: Robolectric has no signed Play services package, so the
 * availability check that push registration starts with answers SUCCESS here.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
