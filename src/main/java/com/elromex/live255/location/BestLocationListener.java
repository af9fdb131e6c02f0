package com.elromex.live255.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Observable;

/**
 * This class handles the management of last known location. Every new location is compared with the best location
 * so far, which we call the last known location, and replaces it if it is better. Observers are notified of each
 * new best location.
 * <p/>
 * isLocationValid tells whether a location is still valid, checking the time difference.
 * <p/>
 */
public class BestLocationListener extends Observable implements LocationListener {

    private static final String TAG = BestLocationListener.class.getSimpleName();
    /**
     * Maximum age for a fix to count as current: 60 * 60 * 1000 = 3,600,000 ms. Both the accuracy
     * check and the best-location comparison use it.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 60l * 60l * 1000l; // an hour in milliseconds
    // We call requestLocationUpdates to use the LocationManager to trigger location updates.
    // The parameters are used to control how often the update event occurs.
    // They are not used to filter out locations we like.
    // We have to do it ourselves after a received location.
    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 60L * 60l * 1000l; // an hour in millisecond
    /**
     * Passed as the minimum distance to requestLocationUpdates, in meters. The provider skips an
     * update unless the device has moved at least this far and the minimum time has passed.
     */
    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 1000l; // 1 kilometer

    /**
     * The last location, not necessarily the current location.
     */
    private Location mLastLocation;

    /**
     * After this the next non-null location becomes the best one whatever its age or accuracy,
     * because updateLocation takes any location when none is stored.
     */
    public synchronized void clearLastKnownLocation() {
        mLastLocation = null;
    }

    public synchronized Location getLastKnownLocation() {
        return mLastLocation;
    }

    /**
     * Determine if a location is accurate enough
     *
     * @param location the location to check
     * @return true if accurate enough
     */
    public boolean isAccurateEnough(Location location) {
        // A location without accuracy is never accurate enough, whatever its age.
        if (location != null && location.hasAccuracy()) {
            float accuracyThreshold = 100; // meter
            float accuracy = location.getAccuracy();
            // Strictly below 100 m. A fix reporting exactly 100 m fails.
            if (accuracy < accuracyThreshold) {
                long timeSpan = new java.util.Date().getTime() - location.getTime();
                // The age check is inclusive here (<=), but isLocationValid and updateLocation use
                // a strict < on the same threshold. A fix exactly one hour old passes this check
                // and fails theirs.
                if (timeSpan <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the given location is not out of date
     */
    public synchronized boolean isLocationValid(Location location) {
        // Precondition: location must not be null. A fix whose time is in the future gives a
        // negative delta, so it counts as valid.
        long newLocationDeltaTime = new Date().getTime() - location.getTime();
        return (newLocationDeltaTime < LOCATION_UPDATE_MAX_DELTA_THRESHOLD);
    }

    /**
     * Call this method only if the new location is the best location
     */
    public synchronized void onBestLocationChanged(Location location) {
        // Observable only notifies when setChanged has run first. Without it, notifyObservers does
        // nothing.
        mLastLocation = location;
        setChanged();
        notifyObservers(location);
    }

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public void onLocationChanged(final Location location) {
        updateLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Empty body
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Empty body
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Empty body
    }

    /**
     * Issue the request for location update.
     *
     * @param locationManager the location manager to register with
     * @param getSlowAndSpecificLocation whether the GPS provider is registered as well
     */
    public void register(LocationManager locationManager, boolean getSlowAndSpecificLocation) {
        // Get an array of providers from the location manager
        List<String> enabledProviders = locationManager.getProviders(true);
        // Filter out the enabled providers from the provider list
        for (String provider : enabledProviders) {
            // Check if a provider is enabled or not
            if (locationManager.isProviderEnabled(provider)) {
                // getLastKnownLocation may return null for a provider with no cached fix.
                // updateLocation ignores null, so this is harmless.
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                updateLocation(lastKnownLocation);
            }

            // Both branches register with the same time and distance, so with the flag set every
            // enabled provider is registered, GPS included. Without the flag, GPS is left out.
            if (getSlowAndSpecificLocation) {
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, SLOW_LOCATION_UPDATE_MIN_TIME,
                            SLOW_LOCATION_UPDATE_MIN_DISTANCE, this);
                } else {
                    locationManager.requestLocationUpdates(provider, SLOW_LOCATION_UPDATE_MIN_TIME,
                            SLOW_LOCATION_UPDATE_MIN_DISTANCE, this);
                }
            } else {
                if (!LocationManager.GPS_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, SLOW_LOCATION_UPDATE_MIN_TIME,
                            SLOW_LOCATION_UPDATE_MIN_DISTANCE, this);
                }
            }
        }
    }

    public void unregister(LocationManager locationManager) {
        // Removes every registration this listener made, across all providers.
        locationManager.removeUpdates(this);
    }

    /**
     * Call this method to update the last known location when the program starts.
     */
    public synchronized void updateLastKnownLocation(final LocationManager locationManager) {
        // Only seeds the best location from cached fixes. It registers no updates.
        List<String> enabledProviders = locationManager.getProviders(true);
        // Filter out the enabled providers from the provider list
        for (String provider : enabledProviders) {
            // Check if a provider is enabled or not
            if (locationManager.isProviderEnabled(provider)) {
                final Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                updateLocation(lastKnownLocation);
            }
        }
    }

    /**
     * Update the last known location. Compare the time difference of the new location with the last known location.
     * If either location is older than an hour, only the more recent one is kept.
     *
     * @param newLocation the received location
     */
    private void updateLocation(final Location newLocation) {
        // Null locations are ignored.
        if (newLocation != null) {
            //
            // If the last known location has not been set, just set the location.
            //
            if (mLastLocation == null) {
                // The first non-null location is always accepted, even if it is hours old or has
                // no accuracy.
                onBestLocationChanged(newLocation);
            } else {
                boolean newLocationIsMoreRecent;
                boolean timestampIsWithinThreshold;
                boolean lastLocationIsWithinThreshold;
                final long currentTime = new Date().getTime();
                final long newLocationDeltaTime = currentTime - newLocation.getTime();
                final long oldLocationDeltaTime = currentTime - mLastLocation.getTime();
                // A smaller age means a more recent fix. Equal timestamps give false, so a tie
                // never replaces the stored location in the recency-only branches.
                newLocationIsMoreRecent = (newLocationDeltaTime - oldLocationDeltaTime) < 0;
                timestampIsWithinThreshold = (newLocationDeltaTime < LOCATION_UPDATE_MAX_DELTA_THRESHOLD);
                lastLocationIsWithinThreshold = (oldLocationDeltaTime < LOCATION_UPDATE_MAX_DELTA_THRESHOLD);
                //
                // If both locations are within an hour of the current time, compare their accuracies
                //
                if (timestampIsWithinThreshold && lastLocationIsWithinThreshold) {
                    // Tolerance in meters. The new fix wins unless its accuracy is 100 m or more
                    // worse. Example: stored 20 m, new 110 m gives a difference of 90, so the new
                    // fix is taken. New 120 m gives 100, so it is rejected.
                    final float ACCURACY_THRESHOLD = 100;
                    //
                    // if they both have valid accuracies, take the new one unless it is worse by the threshold or more
                    //
                    if (newLocation.hasAccuracy() && mLastLocation.hasAccuracy()) {
                        if (newLocation.getAccuracy() <= mLastLocation.getAccuracy()) {
                            onBestLocationChanged(newLocation);
                        } else if (newLocation.getAccuracy() - mLastLocation.getAccuracy() < ACCURACY_THRESHOLD) {
                            onBestLocationChanged(newLocation);
                        }
                    } else if (newLocation.hasAccuracy()) {
                        //
                        // if only the new location has an accuracy, pick it
                        //
                        onBestLocationChanged(newLocation);
                    } else if (newLocationIsMoreRecent) {
                        //
                        // Otherwise use the new location if it is more recent, regardless of accuracy
                        //
                        onBestLocationChanged(newLocation);
                    }
                } else {
                    //
                    // If either location is NOT within the threshold of the current time, use the new one
                    // only if it is more recent
                    //
                    if (newLocationIsMoreRecent) {
                        // An older or equally old fix is dropped here even if it is far more
                        // accurate.
                        onBestLocationChanged(newLocation);
                    }
                }
            }
        }
    }

}
