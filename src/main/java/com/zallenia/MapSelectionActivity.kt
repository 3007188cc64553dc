/*
 * Lets the user pick a coordinate on an osmdroid map and returns it to the caller as an activity
 * result. setupMap centers the map on the coordinates from the launching intent and seeds the
 * selection with them. Each confirmed single tap overwrites selectedLat/selectedLng and calls
 * placeMarker, which swaps the single marker and refreshes the coordinate text. The confirm button
 * returns whatever pair is current under EXTRA_LAT/EXTRA_LNG, so if the user never taps, the
 * initial point comes back.
 */
package com.zallenia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

class MapSelectionActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var coordDisplay: TextView
    private lateinit var confirmButton: Button
    /**
     * The 0.0 start values are never returned, because setupMap overwrites both before the confirm
     * listener is attached.
     */
    private var selectedLat = 0.0
    private var selectedLng = 0.0
    /**
     * Holds the one marker on the map, so that placeMarker can remove it before adding the next.
     */
    private var marker: Marker? = null

    companion object {
        const val EXTRA_INITIAL_LAT = "initial_lat"
        const val EXTRA_INITIAL_LNG = "initial_lng"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the layout is inflated, so the MapView created from it already carries the
        // user agent its tile requests send.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_map_selection)

        mapView = findViewById(R.id.map_view)
        coordDisplay = findViewById(R.id.coord_display)
        confirmButton = findViewById(R.id.confirm_button)

        setupMap()

        confirmButton.setOnClickListener {
            val result = Intent().apply {
                putExtra(EXTRA_LAT, selectedLat)
                putExtra(EXTRA_LNG, selectedLng)
            }
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    private fun setupMap() {
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)

        // When the caller passes no extras, these fixed coordinates are used for both the map
        // center and the returned selection.
        val initialLat = intent.getDoubleExtra(EXTRA_INITIAL_LAT, 37.7749)
        val initialLng = intent.getDoubleExtra(EXTRA_INITIAL_LNG, -122.4194)

        selectedLat = initialLat
        selectedLng = initialLng

        mapView.controller.setZoom(12.0)
        mapView.controller.setCenter(GeoPoint(initialLat, initialLng))

        placeMarker(initialLat, initialLng)

        // Tapping the map moves the selection to the tapped point
        val eventsOverlay = MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                selectedLat = p.latitude
                selectedLng = p.longitude
                placeMarker(selectedLat, selectedLng)
                return true
            }

            override fun longPressHelper(p: GeoPoint): Boolean = false
        })
        // Index 0 puts the tap receiver beneath the marker, which placeMarker appends to the end
        // of the overlay list.
        mapView.overlays.add(0, eventsOverlay)
    }

    private fun placeMarker(lat: Double, lng: Double) {
        // Without this removal, every tap would leave an extra marker behind.
        marker?.let { mapView.overlays.remove(it) }
        val m = Marker(mapView).apply {
            position = GeoPoint(lat, lng)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = "Selected location"
        }
        mapView.overlays.add(m)
        marker = m
        // Shows six decimal places; for example, 37.7749 is displayed as 37.774900.
        coordDisplay.text = "%.6f, %.6f".format(lat, lng)
        // Forces a redraw so the swapped marker appears at once.
        mapView.invalidate()
    }

    override fun onResume() {
        super.onResume()
        // The MapView's own resume and pause follow the activity's, so the map is active only
        // while the screen is.
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }
}
