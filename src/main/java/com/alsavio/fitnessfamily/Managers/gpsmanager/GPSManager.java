/*
 * Tracks the device's position through the Google Play services fused location provider and
 * computes run statistics from recorded fixes. init builds the client and request, creates the
 * listener and connects. Once onConnected fires, updates start, and each non-null fix is passed to
 * the OnPassDataListener, so setDataPassListener must be called before fixes arrive. The remaining
 * methods work on lists of RunningActivityLocation: distance is the sum of great-circle legs, and
 * speed is that distance over the time between the first and last fix. Calories snap each leg's
 * speed to the nearest walking or running tier and scale that tier's multiplier by leg duration
 * and body weight.
 */
package com.alsavio.fitnessfamily.Managers.gpsmanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.RunningManager;
import com.alsavio.fitnessfamily.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;

public class GPSManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * 0.01 km is 10 metres, the same as the displacement filter set on the location request.
     */
    public static final double minKMDistance = 0.01;

    /**
     * Running speed tiers in km/h, used as the points the nearest-match search snaps to; each tier
     * maps to the multiplier of the same tier in energyMultiplierForRunningKPCategory.
     */
    private static final int GPSManagerKPHRunningNone = 0;
    private static final int GPSManagerKPHRunningExtremelySlow = 1;
    private static final int GPSManagerKPHRunningVerySlow = 5;
    private static final int GPSManagerKPHRunningSlow = 9;
    private static final int GPSManagerKPHRunningMedium = 10;
    private static final int GPSManagerKPHRunningFast = 12;
    private static final int GPSManagerKPHRunningVeryFast = 16;

    /**
     * Because the weight adjustment is zero at 68, each multiplier equals the calories burned in
     * one hour by a 68-unit body at that tier.
     */
    private static final int GPSManagerEnergyMultiplierRunningNone = 0;
    private static final int GPSManagerEnergyMultiplierRunningExtremelySlow = 60;
    private static final int GPSManagerEnergyMultiplierRunningVerySlow = 300;
    private static final int GPSManagerEnergyMultiplierRunningSlow = 640;
    private static final int GPSManagerEnergyMultiplierRunningMedium = 700;
    private static final int GPSManagerEnergyMultiplierRunningFast = 860;
    private static final int GPSManagerEnergyMultiplierRunningVeryFast = 1100;

    private static final int GPSManagerKPHWalkingNone = 0;
    private static final int GPSManagerKPHWalkingVerySlow = 1;
    private static final int GPSManagerKPHWalkingSlow = 4;
    private static final int GPSManagerKPHWalkingMedium = 7;
    private static final int GPSManagerKPHWalkingFast = 10;

    private static final int GPSManagerEnergyMultiplierWalkingNone = 0;
    private static final int GPSManagerEnergyMultiplierWalkingVerySlow = 60;
    private static final int GPSManagerEnergyMultiplierWalkingSlow = 210;
    private static final int GPSManagerEnergyMultiplierWalkingMedium = 400;
    private static final int GPSManagerEnergyMultiplierWalkingFast = 740;

    /**
     * Both tables ascend, and the nearest-match search keeps the earlier entry on a tie, so a
     * speed halfway between two tiers snaps to the slower one.
     */
    private static final int[] categoryWalking = {GPSManagerKPHWalkingNone, GPSManagerKPHWalkingVerySlow,
            GPSManagerKPHWalkingSlow, GPSManagerKPHWalkingMedium, GPSManagerKPHWalkingFast};
    private static final int[] categoryRunning = {GPSManagerKPHRunningNone, GPSManagerKPHRunningExtremelySlow,
            GPSManagerKPHRunningVerySlow, GPSManagerKPHRunningSlow, GPSManagerKPHRunningMedium,
            GPSManagerKPHRunningFast, GPSManagerKPHRunningVeryFast};

    /**
     * Compared against Location.getAccuracy(), which is a radius in metres.
     */
    private static final float kDefaultMinimumAcceptableAccuracy = 3.5f;
    /**
     * Smallest displacement in metres; the provider skips fixes that moved less than this.
     */
    private static final int kDistanceFilterThreshold = 10;

    /**
     * Codes returned by statusForLocation; invalid takes precedence over paused.
     */
    private static final int runningActivityLocationStatusActive = 1;
    private static final int runningActivityLocationStatusPaused = 2;
    private static final int runningActivityLocationStatusInvalid = 3;

    private static final int kSecondToMillisecondProportion = 1000;
    private static final int kHourToSecondProportion = 3600;

    /**
     * Location
     */
    private LocationManager mLocationManager;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationListener mLocationListener;

    /**
     * Created once and emptied in place by clearRunningActivityLocationArray, so callers holding
     * the reference from the getter keep seeing the same list.
     */
    private ArrayList<RunningActivityLocation> mRunningActivityLocationArray = new ArrayList<>();

    private OnPassDataListener dataListener;

    public interface OnPassDataListener {
        void notifyToRunningActivity(Location location);
    }

    public void setDataPassListener(OnPassDataListener listener) {
        this.dataListener = listener;
    }

    private static GPSManager INSTANCE = null;

    private GPSManager() {}

    /**
     * Lazily creates the single instance on first call; later calls return the same object and its
     * shared state.
     */
    public static GPSManager sharedInstance() {

        if (INSTANCE == null) {
            INSTANCE =  new GPSManager();
        }

        return INSTANCE;
    }

    /**
     * The listener is created before connect() because onConnected immediately registers it for
     * updates.
     */
    public void init() {
        buildGoogleApiClient();
        createLocationRequest();
        mLocationListener = new MyLocationListener();
        mGoogleApiClient.connect();
    }

    /**
     * Unregisters the same listener object that startLocationUpdates registered; the client itself
     * stays connected.
     */
    public void stopGPSTracking() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
    }

    /**
     * A route line needs at least two points, so one point or none means no map.
     */
    public boolean isMapNeeded() {
        return (mRunningActivityLocationArray != null && mRunningActivityLocationArray.size() > 1);
    }

    protected synchronized void buildGoogleApiClient() {
        // Uses the application context, so the client does not keep a reference to any activity.
        mGoogleApiClient = new GoogleApiClient.Builder(FitnessApplication.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        // Asks for high-accuracy fixes about every 7000 ms, delivered only after moving at least
        // 10 metres.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setSmallestDisplacement(kDistanceFilterThreshold);
        mLocationRequest.setInterval(7*1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can be requested only after the client has connected, so this callback is where
        // tracking starts.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; nothing here reconnects or restarts updates.
        Log.i("Location Error:", "ERROR ! >< >< >< - " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i( "Location Error:", "ERROR ! >< >< >< - " + connectionResult );
    }

    /**
     * Forwards each fix unfiltered; accuracy and pause checks happen through statusForLocation,
     * which the receiver can call.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                dataListener.notifyToRunningActivity(location);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<RunningActivityLocation> getRunningActivityLocationArray() {
        return mRunningActivityLocationArray;
    }

    public void clearRunningActivityLocationArray() {
        mRunningActivityLocationArray.clear();
    }

    /**
     * Example: two fixes 0.1 km apart and 36000 ms apart give 0.1 / 0.01 h = 10 km/h. Zero
     * distance or zero elapsed time returns 0 instead of dividing.
     */
    public double averageKPHWithLocationPoints(ArrayList<RunningActivityLocation> locationPoints) {

        double kilometersRun = kilometersRunWithLocationPoints(locationPoints);
        double hoursRun = hoursRunWithLocationPoints(locationPoints);

        double kphSpeed = 0.0;
        if (kilometersRun != 0 && hoursRun != 0) {
            kphSpeed = kilometersRun / hoursRun;
        }

        return kphSpeed;
    }

    /**
     * Sums the leg from each point to the next; a null list or fewer than two points gives 0.
     * Three points with legs of 0.2 and 0.3 km return 0.5.
     */
    public double kilometersRunWithLocationPoints(ArrayList<RunningActivityLocation> locationArrayList) {
        double distance = 0;
        if (locationArrayList!=null && locationArrayList.size()>1) {
            double currentLocationLat = locationArrayList.get(0).getLocation().getLatitude();
            double currentLocationLong = locationArrayList.get(0).getLocation().getLongitude();
            for (int i = 1; i< locationArrayList.size(); i++) {
                double nextLocationLat = locationArrayList.get(i).getLocation().getLatitude();
                double nextLocationLong = locationArrayList.get(i).getLocation().getLongitude();
                distance +=
                        calculateDistance(currentLocationLat, currentLocationLong, nextLocationLat, nextLocationLong, "K");
                //Assign current to next
                currentLocationLat = nextLocationLat;
                currentLocationLong = nextLocationLong;
            }
        }
        return distance;
    }


    //Check if GPS if on/ off
    public boolean isGPSAvailable() {
        // Re-fetches the system LocationManager on each call and checks only the GPS provider, so
        // a device using network location alone reports false.
        mLocationManager = (LocationManager) FitnessApplication.getContext()
                .getSystemService(Context.LOCATION_SERVICE);

        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //Filter low accurate location points
    public boolean isSufficientlyAccurateLocation(Location location) {
        // Accepts fixes whose accuracy radius is at most 3.5 metres; a fix reporting 4.0 is
        // rejected.
        return !(location.getAccuracy() > kDefaultMinimumAcceptableAccuracy);
    }

    //get status using location
    public int statusForLocation(Location location) {

        int status;

        // Accuracy is checked before the pause state, so an inaccurate fix counts as invalid even
        // while the activity is paused.
        if (!isSufficientlyAccurateLocation(location)) {
            status = runningActivityLocationStatusInvalid;
        } else if (RunningManager.sharedInstance().isActivityPaused()) {
            status = runningActivityLocationStatusPaused;
        } else {
            status = runningActivityLocationStatusActive;
        }

        return status;
    }

    /**
     * Adds up one calorie value for each consecutive pair; fewer than two points, or a weight of
     * zero or below, returns 0.
     */
    public double caloriesBurnedRunningThroughLocations(ArrayList<RunningActivityLocation> locations, double weight) {

        double totalCaloriesBurned = 0;
        if (weight > 0) {
            for (int i = 1; i < locations.size(); i++) {
                RunningActivityLocation lastLocation = locations.get(i-1);
                RunningActivityLocation currentLocation = locations.get(i);

                double caloriesBurned = caloriesBurnedRunningFromLocation(lastLocation, currentLocation, weight);
                totalCaloriesBurned += caloriesBurned;
            }
        }
        return totalCaloriesBurned;
    }

    public double caloriesBurnedRunningFromLocation(RunningActivityLocation originLocation, RunningActivityLocation destinationLocation, double weight) {

        // Speed and duration cover only this one leg, and the tier is chosen by the destination
        // point's activity type.
        double rawSpeed = averageKPHWithLocationPoints(new ArrayList<>(Arrays.asList(originLocation, destinationLocation)));
        double energyMultiplier = energyMultiplierForActivityType(destinationLocation.getActivityType(), rawSpeed);
        double hoursRun = hoursRunWithLocationPoints(new ArrayList<>(Arrays.asList(originLocation, destinationLocation)));

        return caloriesBurnedWithEnergyMultiplier(energyMultiplier, hoursRun, weight);
    }

    /**
     * Example: multiplier 700, 0.5 h, weight 75 gives 350 + (7 / 70) × 350 = 385. A weight of 68
     * gives no adjustment, and a lighter weight lowers the result.
     */
    public double caloriesBurnedWithEnergyMultiplier(double energyMultiplier, double hoursRun, double weight) {

        double energyXHours = energyMultiplier * hoursRun;
        double weightDiff = (weight - 68) / 70;
        double weightAdjustment = weightDiff * energyXHours;

        return energyXHours + weightAdjustment;
    }

    /**
     * Needs at least one point, because get(0) is read unconditionally. With one point, start and
     * end are the same fix and the result is 0. Example: 1,800,000 ms apart gives 1800 s, which is
     * 0.5 h.
     */
    public double hoursRunWithLocationPoints(ArrayList<RunningActivityLocation> locationArrayList) {
        long startTime = locationArrayList.get(0).getLocation().getTime();
        long endTime = locationArrayList.get(locationArrayList.size() - 1).getLocation().getTime();

        double totalTimeMilliSeconds = (endTime - startTime);
        double totalTimeSeconds = totalTimeMilliSeconds / kSecondToMillisecondProportion;
        double totalTimeHours = totalTimeSeconds / kHourToSecondProportion;

        return totalTimeHours;
    }

    public double energyMultiplierForActivityType(String activityType, double speed) {
        // "Walk" must match exactly, while "Warmup" and "Cooldown" match in any case. All three
        // use the walking table, and any other type uses the running table.
        if (activityType.equals("Walk") || activityType.equalsIgnoreCase("Warmup") ||
                activityType.equalsIgnoreCase("Cooldown")) {
            return energyMultiplierForWalkingKPHCategory(KPHCategoryForWalkingAtKPH(speed));
        }
        return energyMultiplierForRunningKPHCategory(KPHCategoryForRunningAtKPH(speed));
    }

    /**
     * Inputs come from the walking table, so a case always matches; any other int falls back to
     * the medium multiplier.
     */
    public int energyMultiplierForWalkingKPHCategory(int kph) {
        switch (kph) {
            case GPSManagerKPHWalkingNone:
                return GPSManagerEnergyMultiplierWalkingNone;
            case GPSManagerKPHWalkingVerySlow:
                return GPSManagerEnergyMultiplierWalkingVerySlow;
            case GPSManagerKPHWalkingSlow:
                return GPSManagerEnergyMultiplierWalkingSlow;
            case GPSManagerKPHWalkingMedium:
                return GPSManagerEnergyMultiplierWalkingMedium;
            case GPSManagerKPHWalkingFast:
                return GPSManagerEnergyMultiplierWalkingFast;
            default:
                return GPSManagerEnergyMultiplierWalkingMedium;
        }
    }

    /**
     * Same fallback as the walking switch: an int outside the running tiers gets the medium
     * multiplier.
     */
    public int energyMultiplierForRunningKPHCategory(int kph) {
        switch (kph) {
            case GPSManagerKPHRunningNone:
                return GPSManagerEnergyMultiplierRunningNone;
            case GPSManagerKPHRunningExtremelySlow:
                return GPSManagerEnergyMultiplierRunningExtremelySlow;
            case GPSManagerKPHRunningVerySlow:
                return GPSManagerEnergyMultiplierRunningVerySlow;
            case GPSManagerKPHRunningSlow:
                return GPSManagerEnergyMultiplierRunningSlow;
            case GPSManagerKPHRunningMedium:
                return GPSManagerEnergyMultiplierRunningMedium;
            case GPSManagerKPHRunningFast:
                return GPSManagerEnergyMultiplierRunningFast;
            case GPSManagerKPHRunningVeryFast:
                return GPSManagerEnergyMultiplierRunningVeryFast;
            default:
                return GPSManagerEnergyMultiplierRunningMedium;
        }
    }

    public int KPHCategoryForWalkingAtKPH(double kph) {
        // Example: 8.6 km/h snaps to 7, the medium walking tier.
        int kphCategoryForWalking = categoryValueForRawValue(kph, categoryWalking);
        return kphCategoryForWalking;
    }

    public int KPHCategoryForRunningAtKPH(double kph) {
        // Example: 9.4 km/h is 0.4 from 9 and 0.6 from 10, so it snaps to 9.
        int kphCategoryForRunning = categoryValueForRawValue(kph, categoryRunning);
        return kphCategoryForRunning;
    }

    //return category with nearest value
    public int categoryValueForRawValue(double raw, int[] categories) {

        // Picks the category nearest to raw; ties keep the earlier entry because of the strict
        // less-than. Example with the walking table and raw 2.6: the differences are 2.6, 1.6,
        // 1.4, 4.4, 7.4, so 4 wins. An empty table returns raw truncated to int.
        double shortestDifference = Double.MAX_VALUE;
        int closestCategory = (int) raw;

        for (int number : categories) {

            double difference = Math.abs(number - raw);
            if (difference < shortestDifference) {
                shortestDifference = difference;
                closestCategory = number;
            }
        }
        return closestCategory;
    }


    public ArrayList<PolylineOptions> drawOnMap(ArrayList<RunningActivityLocation> arrayList) {
        // Builds one two-point polyline per consecutive pair, so n points give n - 1 segments. An
        // empty or single-point list yields an empty result because the loop bound is size() - 1.
        ArrayList<PolylineOptions> polylineOptionsArrayList = new ArrayList<>();

        for (int i = 0; i < arrayList.size() - 1; i++) {
            LatLng pointOne = new LatLng(arrayList.get(i).getLocation().getLatitude(),
                    arrayList.get(i).getLocation().getLongitude());
            LatLng pointTwo = new LatLng(arrayList.get(i + 1).getLocation().getLatitude(),
                    arrayList.get(i + 1).getLocation().getLongitude());

            // Each segment takes the colour of its starting point's activity type.
            int color = getColorForActivityType(arrayList.get(i));

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(color);
            polylineOptions.width(15);
            polylineOptions.add(pointOne, pointTwo);

            polylineOptionsArrayList.add(polylineOptions);
        }

        return polylineOptionsArrayList;
    }

    private int getColorForActivityType(RunningActivityLocation runningActivityLocation) {
        String activityType = runningActivityLocation.getActivityType();

        // Matching ignores case; an unrecognised type returns 0, which as an ARGB colour is fully
        // transparent.
        if (activityType.equalsIgnoreCase("Warmup")) {
            return FitnessApplication.getContext().getResources().getColor(R.color.map_course_line_warmup);
        } else if (activityType.equalsIgnoreCase("Run")) {
            return FitnessApplication.getContext().getResources().getColor(R.color.map_course_line_run);
        } else if (activityType.equalsIgnoreCase("FastRun")) {
            return FitnessApplication.getContext().getResources().getColor(R.color.map_course_line_run_faster);
        } else if (activityType.equalsIgnoreCase("Walk")) {
            return FitnessApplication.getContext().getResources().getColor(R.color.map_course_line_walk);
        } else if (activityType.equalsIgnoreCase("Cooldown")) {
            return FitnessApplication.getContext().getResources().getColor(R.color.map_course_line_cooldown);
        }

        return 0;
    }

    private double calculateDistance(double lat1, double lon1, double lat2, double lon2, String unit) {

        double theta = lon1 - lon2;
        // Spherical law of cosines: this is the cosine of the central angle between the two
        // points.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        // Rounding can take the cosine of two identical points just past 1, where acos is NaN.
        dist = Math.acos(Math.min(1, dist));
        dist = rad2deg(dist);
        // Each degree of arc is 60 nautical miles, and 1.1515 converts nautical miles to statute
        // miles.
        dist = dist * 60 * 1.1515;
        // "K" converts statute miles to kilometres, and "M" converts them to nautical miles; any
        // other unit returns statute miles.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "M") {
            dist = dist * 0.8684;
        }

        return (dist);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314 and returns 3.14.
     */
    public double roundTotalKilometers(double km) {
        return Math.round(km * 100.0) / 100.0;
    }
}
