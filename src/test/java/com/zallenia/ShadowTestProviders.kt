// Test-side stand-in for the location test providers that Robolectric 4.18.1 lacks: maps
// LocationSpoofer's calls onto ShadowLocationManager's simulated providers.
package com.zallenia

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * Under this test config, the three test-provider calls LocationSpoofer makes go to
 * ShadowLocationManager's own provider state. A simulated location then becomes the GPS last known
 * location.
 */
@Implements(LocationManager::class)
class ShadowTestProviders : ShadowLocationManager() {
    @Implementation protected fun setTestProviderEnabled(provider: String, enabled: Boolean) = setProviderEnabled(provider, enabled)
    @Implementation protected fun setTestProviderLocation(provider: String, location: Location) = simulateLocation(location)
    /**
     * Removing the provider is what makes the last known location read as null after a stop.
     */
    @Implementation protected fun removeTestProvider(provider: String) = removeProvider(provider)
}
