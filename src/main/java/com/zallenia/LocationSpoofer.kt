/*
 * Feeds a chosen latitude and longitude to the GPS provider through Android's test-provider API.
 * enableMockLocation registers and enables the test provider, then posts the first fix.
 * setMockLocation posts later fixes and disableMockLocation removes the provider. setMockLocation
 * relies on enableMockLocation having run first, because it writes to the test provider that call
 * adds.
 */
package com.zallenia

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock

class LocationSpoofer(context: Context) {

    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val provider = LocationManager.GPS_PROVIDER

    fun enableMockLocation(lat: Double, lng: Double) {
        // The booleans follow addTestProvider's order: no network, satellite, cell or monetary
        // cost is required, and altitude, speed and bearing are supported.
        locationManager.addTestProvider(provider, false, false, false, false, true, true, true,
            Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
        locationManager.setTestProviderEnabled(provider, true)
        setMockLocation(lat, lng)
    }

    fun setMockLocation(lat: Double, lng: Double) {
        // Android drops a location that lacks any of these fields.
        locationManager.setTestProviderLocation(provider, Location(provider).apply {
            latitude = lat
            longitude = lng
            accuracy = 1f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    fun disableMockLocation() = locationManager.removeTestProvider(provider)
}
