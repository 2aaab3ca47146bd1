/*
 * Tracks the device position from the GPS provider and keeps it in static fields that every caller
 * shares. SetUpLocationListener must run first: if neither fine nor coarse location permission is
 * held, it requests fine permission and returns without registering. Otherwise, on API 29 and
 * above, it opens location settings when GPS is off, registers a new listener and seeds imHere
 * with the last known fix. Each update then overwrites imHere and the coordinates, while a
 * disabled provider zeroes the coordinates but leaves imHere unchanged.
 */
package com.fenneria.nrfUARTv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;

class MyLocationListener implements LocationListener {

    /**
     * Request code passed to requestPermissions so the permission result can be matched to this
     * request.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    static double imLatitude, imLongitude;
    static Location imHere;

    public static void SetUpLocationListener(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        MyLocationListener locationListener = new MyLocationListener();

        // Holding either fine or coarse permission lets setup continue, although only fine
        // permission is requested.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            return; // Updates need the permission; the activity calls this again once it is granted.
        }


        // Registration below still happens whether or not the user turns GPS on in the settings
        // screen.
        if (Build.VERSION.SDK_INT >= 29 && gpsEnabled == false ) {
            Intent runGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(runGPS);
        }

        // Updates arrive no more often than every 1000 ms and only after a move of at least 10
        // metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);

        // This is null when GPS has no cached fix, so readers of imHere must handle null.
        imHere = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public static boolean gpsIsEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        imHere = location;
        if (location != null) {
            imLatitude = location.getLatitude();
            imLongitude = location.getLongitude();
        }else{
            // A null location gives 0,0, so these values cannot tell an unknown position from real
            // zero coordinates.
            imLatitude=0;
            imLongitude=0;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        imLatitude = 0;
        imLongitude = 0;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
