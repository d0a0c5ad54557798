package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's LocationManager as a phone serves it to an app that targets SDK 30 or lower: at SDK
 * 35 Robolectric refuses the GpsStatus calls, this keeps the listeners and answers getGpsStatus with
 * the satellites it was last handed.
 */
@Implements(LocationManager.class)
public class PhoneLocationManagerShadow extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsListeners = new LinkedHashSet<>();
    private GnssStatus satellites;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        if (satellites == null) {
            return ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
        }
        return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                ClassParameter.from(GnssStatus.class, satellites), ClassParameter.from(int.class, 0));
    }

    public Set<GpsStatus.Listener> gpsStatusListeners() {
        return gpsListeners;
    }

    /** Hands the listeners a satellite status, as the GPS engine does. */
    public void deliverSatellites(GnssStatus status) {
        satellites = status;
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
