// Stand-in for the Baidu location SDK's LocationClient (device/host SDK, not served by Maven Central). It
// locates through the device's own LocationManager (GPS and network providers): once started it hands the
// device's last known position, and every new fix while it stays started, to the listeners on the main
// thread as a BDLocation. A device with no position delivers nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * The option is kept but never read in this stub: scan span and coordinate type change
     * nothing. The Baidu SDK locates once or periodically by scan span and returns coordinates in
     * the requested type; here fixes keep the device's own coordinates.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
            }
        }
        requestLocation();
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            locationManager.removeUpdates(deviceListener);
        }
    }

    /**
     * Hands the device's last known position to the listeners; only a started client answers.
     */
    public synchronized void requestLocation() {
        if (!started) {
            return;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            Location last = locationManager.getAllProviders().contains(provider)
                    ? locationManager.getLastKnownLocation(provider) : null;
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            final Location fix = best;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        BDLocation fix = new BDLocation();
        fix.setLatitude(location.getLatitude());
        fix.setLongitude(location.getLongitude());
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
