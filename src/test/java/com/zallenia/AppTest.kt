/*
 * Robolectric tests that drive the map picker, the service and the launcher, with
 * ShadowTestProviders routing test-provider calls into the shadow location manager. The helpers
 * open a picker from an intent, read its coordinate text, send service commands, and read back
 * both the GPS last known location and the foreground notification text. Each step is therefore
 * checked by its visible outcome.
 */
package com.zallenia

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zallenia.MockLocationService.Companion.ACTION_START
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTestProviders::class])
class AppTest {

    /**
     * JUnit builds a fresh AppTest for every test, so each test gets a newly created service.
     */
    private val service = Robolectric.buildService(MockLocationService::class.java).create()

    private fun map(intent: Intent) = Robolectric.buildActivity(MapSelectionActivity::class.java, intent).setup().get()

    private fun shown(map: Activity) = map.findViewById<TextView>(R.id.coord_display).text.toString()

    /**
     * point is empty for a stop and otherwise holds latitude then longitude; startCommand(0, 1)
     * delivers the intent with start id 1.
     */
    private fun send(action: String, vararg point: Double) = service.withIntent(Intent(action).apply {
        if (point.isNotEmpty()) putExtra(MockLocationService.EXTRA_LAT, point[0]).putExtra(MockLocationService.EXTRA_LNG, point[1])
    }).startCommand(0, 1)

    /**
     * A null result means no GPS fix is reported, which is how the stop test sees that the
     * provider is gone.
     */
    private fun reported() = service.get().getSystemService(LocationManager::class.java)
        .getLastKnownLocation(LocationManager.GPS_PROVIDER)?.run { "$latitude, $longitude" }

    private fun notified() = shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun mapOpensAtTheDefaultAndATapMovesMarkerTextAndResult() {
        val activity = map(Intent())
        // With an empty intent the picker opens at its default point, shown to six decimals.
        assertEquals("37.774900, -122.419400", shown(activity))
        val view = activity.findViewById<MapView>(R.id.map_view)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 60f, 0))
        }
        // Lets the main looper run the tap's pending work for 600 ms before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The expected point is whatever the map's projection puts at pixel (50, 60), so the check
        // does not depend on zoom or screen size.
        val tapped = view.projection.fromPixels(50, 60)
        assertEquals("%.6f, %.6f".format(tapped.latitude, tapped.longitude), shown(activity))
        assertEquals(listOf(tapped), view.overlays.filterIsInstance<Marker>().map { it.position })
        activity.findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(tapped, shadowOf(activity).resultIntent.run { GeoPoint(getDoubleExtra("lat", 0.0), getDoubleExtra("lng", 0.0)) })
    }

    @Test
    fun startReportsThePointAndNotifiesIt() {
        send(ACTION_START, 12.3, 45.6)
        assertEquals("12.3, 45.6", reported())
        assertEquals("12.3, 45.6", notified())
    }

    @Test
    fun updateMovesThePointAndKeepsTheStartText() {
        send(ACTION_START, 1.0, 2.0)
        send(MockLocationService.ACTION_UPDATE, 3.5, -4.5)
        assertEquals("3.5, -4.5", reported())
        assertEquals("1.0, 2.0", notified())
    }

    @Test
    fun stopRemovesTheProviderAndTheNotificationAndStopsTheService() {
        send(ACTION_START, 1.0, 2.0)
        send(MockLocationService.ACTION_STOP)
        assertNull(reported())
        with(shadowOf(service.get())) { assertTrue(notificationShouldRemoved && isStoppedBySelf) }
    }

    @Test
    fun launcherPicksOnTheMapAndDrivesTheService() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val launcher = shadowOf(main)
        fun choose() = main.findViewById<View>(R.id.choose_button).performClick()
            .let { launcher.nextStartedActivityForResult.intent }
        // nextStartedService hands out each started intent once, so null here means no command was
        // sent since the last call.
        fun sent() = launcher.nextStartedService
            ?.run { "$action ${getDoubleExtra(MockLocationService.EXTRA_LAT, 0.0)}, ${getDoubleExtra(MockLocationService.EXTRA_LNG, 0.0)}" }
        val point = Intent().putExtra("lat", 1.5).putExtra("lng", 2.5)
        launcher.receiveResult(choose(), Activity.RESULT_OK, point)
        assertEquals("$ACTION_START 1.5, 2.5", sent())

        val next = choose()
        assertEquals(MapSelectionActivity::class.java.name, next.component?.className)
        val picked = map(next)
        // The reopened picker starts at the last confirmed point, 1.5 and 2.5, formatted to six
        // decimals.
        assertEquals("1.500000, 2.500000", shown(picked))
        picked.findViewById<View>(R.id.confirm_button).performClick()
        launcher.receiveResult(next, shadowOf(picked).resultCode, shadowOf(picked).resultIntent)
        assertEquals("${MockLocationService.ACTION_UPDATE} 1.5, 2.5", sent())

        launcher.receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(sent())
        main.findViewById<View>(R.id.stop_button).performClick()
        // A stop carries no extras, so both coordinates read as the 0.0 defaults.
        assertEquals("${MockLocationService.ACTION_STOP} 0.0, 0.0", sent())
        launcher.receiveResult(choose(), Activity.RESULT_OK, point)
        // After a stop, the next pick starts the service again instead of updating it.
        assertEquals("$ACTION_START 1.5, 2.5", sent())
    }
}
