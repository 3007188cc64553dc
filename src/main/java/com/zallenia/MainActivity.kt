/*
 * Sends the user to MapSelectionActivity to choose a point, then turns each confirmed point into a
 * command for MockLocationService. spoofing records whether the service is running. The first
 * point starts it as a foreground service with ACTION_START, and later points send ACTION_UPDATE.
 * The stop button sends ACTION_STOP and clears the flag, so the next pick starts the service
 * again. lastPoint reopens the map at the previous pick.
 */
package com.zallenia

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.util.GeoPoint

class MainActivity : AppCompatActivity() {

    private var lastPoint: GeoPoint? = null
    private var spoofing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.choose_button).setOnClickListener {
            val pick = Intent(this, MapSelectionActivity::class.java)
            lastPoint?.run {
                pick.putExtra(MapSelectionActivity.EXTRA_INITIAL_LAT, latitude)
                pick.putExtra(MapSelectionActivity.EXTRA_INITIAL_LNG, longitude)
            }
            startActivityForResult(pick, 1)
        }
        findViewById<Button>(R.id.stop_button).setOnClickListener {
            startService(service(MockLocationService.ACTION_STOP))
            spoofing = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns here without touching spoofing or lastPoint, so the service
        // receives no command.
        if (resultCode != RESULT_OK) return
        val lat = data!!.getDoubleExtra(MapSelectionActivity.EXTRA_LAT, 0.0)
        val lng = data.getDoubleExtra(MapSelectionActivity.EXTRA_LNG, 0.0)
        lastPoint = GeoPoint(lat, lng)
        val command = service(if (spoofing) MockLocationService.ACTION_UPDATE else MockLocationService.ACTION_START)
            .putExtra(MockLocationService.EXTRA_LAT, lat).putExtra(MockLocationService.EXTRA_LNG, lng)
        if (spoofing) startService(command) else startForegroundService(command)
        spoofing = true
    }

    private fun service(action: String) = Intent(this, MockLocationService::class.java).setAction(action)
}
