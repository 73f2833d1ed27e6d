/*
 * Checks the module through OverlayHost, calling its Functions by name and acting as the person,
 * then reading windows, badge, labels, sound, vibration and started activities. update takes four
 * counts in a fixed kind order, and its first call after a show only sets the baseline that later
 * rises are alerted against.
 */
package app.overlay

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import app.overlay.example.OverlayHost
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's jobs, called as its host calls them: its definition's Functions by name. */
@RunWith(RobolectricTestRunner::class)
class OverlayModuleTest {
  /**
   * JUnit makes a new instance per test, so each test has its own host; being lazy, it is never
   * built in a test that makes its own.
   */
  private val host by lazy { OverlayHost() }
  /**
   * Android timing: wait 0 ms, buzz 220, pause 120, buzz 220.
   */
  private val alertPattern = longArrayOf(0, 220, 120, 220)

  private fun shown(): OverlayHost = host.apply { allowOverlay(); call("show") }

  /** What [look] reads on the icon every 50 ms while [ms] pass. */
  private fun watch(ms: Long, look: View.() -> Float) =
    (1..ms / 50).map { host.passTime(50); host.icon!!.look() }

  private fun assertNoAlert() {
    assertNull(host.newVibration())
    assertFalse(host.ringing)
  }

  @Test
  fun `canDrawOverlays reports the permission`() {
    assertEquals(false, host.call("canDrawOverlays"))
    host.allowOverlay()
    assertEquals(true, host.call("canDrawOverlays"))
  }

  @Test
  fun `requestPermission opens the overlay screen until allowed`() {
    host.call("requestPermission")
    val intent = host.startedActivity()!!
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    assertEquals("package:${host.app.packageName}", intent.dataString)
    // Needed because the intent is started from the application context, not from an activity.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    host.allowOverlay()
    host.call("requestPermission")
    // startedActivity hands out intents one at a time, so null means this second call started
    // nothing.
    assertNull(host.startedActivity())
  }

  @Test
  fun `show adds one window at the default position, and none without the permission`() {
    host.call("show")
    // Without the permission, show adds nothing and does not throw.
    assertTrue(host.windows.isEmpty())
    shown().call("show")
    assertEquals(1, host.windows.size)
    val density = host.app.resources.displayMetrics.density
    // 8 and 32 density-independent pixels, truncated; at density 2.0 that is 16 to 64.
    assertEquals((8 * density).toInt() to (32 * density).toInt(), host.position)
    assertEquals("left", host.edge)
  }

  @Test
  fun `update shows the total badge, a label per non-zero kind and the idle pulse`() {
    shown().call("update", 0, 2, 0, 1)
    // The badge is the sum: 0 + 2 + 0 + 1 = 3.
    assertEquals("3", host.badge)
    assertEquals(listOf("Request 2", "Delivery 1"), host.labels)
    // Ten samples, one per 50 ms; an alpha below 0.99 shows the idle icon fading.
    assertTrue(watch(500) { alpha }.min() < 0.99f)
    host.call("update", 60, 20, 10, 10)
    // 60 + 20 + 10 + 10 = 100, which is above 99.
    assertEquals("99+", host.badge)
    host.call("update", 0, 0, 0, 0)
    assertNull(host.badge)
    assertEquals(emptyList<String>(), host.labels)
  }

  @Test
  fun `a rise in requests and orders alerts after the baseline, until they fall to 0`() {
    // The first update after show is the baseline, so an existing request does not alert.
    shown().call("update", 0, 1, 0, 0)
    assertNoAlert()
    host.call("update", 0, 1, 1, 0)
    assertArrayEquals(alertPattern, host.newVibration())
    assertTrue(host.ringing)
    // Within a second the icon scales past 1.3.
    assertTrue(watch(1000) { scaleX }.max() > 1.3f)
    // A rise in the first count brings no new vibration, and the ringtone goes on while requests
    // stay at 1.
    host.call("update", 5, 1, 0, 0)
    assertNull(host.newVibration())
    assertTrue(host.ringing)
    host.call("update", 5, 0, 0, 0)
    assertFalse(host.ringing)
  }

  @Test
  fun `the ringtone stops after 15 s`() {
    shown().call("update", 0, 0, 0, 0)
    host.call("update", 0, 1, 0, 0)
    // The ringtone still plays at 14.9 s; 200 ms later, past 15 s, it has stopped.
    host.passTime(14_900)
    assertTrue(host.ringing)
    host.passTime(200)
    assertFalse(host.ringing)
  }

  @Test
  fun `setAlerts off silences the next alert`() {
    // setAlerts returns true, and with both switches false a rise neither vibrates nor rings.
    assertEquals(true, host.call("setAlerts", false, false))
    shown().call("update", 0, 0, 0, 0)
    host.call("update", 0, 1, 0, 0)
    assertNoAlert()
  }

  @Test
  fun `ring alerts once while shown and does nothing while hidden`() {
    host.call("ring")
    assertNoAlert()
    shown().call("ring")
    assertArrayEquals(alertPattern, host.newVibration())
    assertTrue(host.ringing)
  }

  @Test
  fun `setLabels renames the shown labels at once`() {
    shown().call("update", 1, 2, 0, 0)
    // The four names follow the kind order of update's counts, and the shown labels change without
    // a new update.
    host.call("setLabels", "Fahrt", "Anfrage", "Bestellung", "Lieferung")
    assertEquals(listOf("Fahrt 1", "Anfrage 2"), host.labels)
  }

  @Test
  fun `hide removes the window, stops the ringtone and resets the baseline`() {
    shown().call("ring")
    host.call("hide")
    assertTrue(host.windows.isEmpty())
    assertFalse(host.ringing)
    // Clears the vibration left by ring, so assertNoAlert looks only at what follows.
    host.newVibration()
    host.call("show")
    // After hide, the first update is a baseline again, so 4 requests do not alert.
    host.call("update", 0, 4, 0, 0)
    assertNoAlert()
  }

  @Test
  fun `isShowing is true between show and hide`() {
    assertEquals(false, host.call("isShowing"))
    assertEquals(true, shown().call("isShowing"))
    host.call("hide")
    assertEquals(false, host.call("isShowing"))
  }

  @Test
  fun `isIgnoringBatteryOptimizations reports the exemption`() {
    assertEquals(false, host.call("isIgnoringBatteryOptimizations"))
    host.allowBattery()
    assertEquals(true, host.call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun `requestIgnoreBatteryOptimizations opens its settings, else the app's details`() {
    // Robolectric does not check activities by default, so this intent starts even though nothing
    // resolves it.
    host.call("requestIgnoreBatteryOptimizations")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, host.startedActivity()!!.action)
    val details = ComponentName("com.android.settings", "com.android.settings.Details")
    shadowOf(host.app.packageManager).apply {
      addActivityIfNotPresent(details)
      addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("package")
      })
    }
    // From now on, an intent that nothing resolves throws ActivityNotFoundException, so the module
    // falls back to the details screen registered above.
    shadowOf(host.app).checkActivities(true)
    host.call("requestIgnoreBatteryOptimizations")
    val intent = host.startedActivity()!!
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:${host.app.packageName}", intent.dataString)
  }

  @Test
  fun `a drag keeps the handle on screen, docks it to the nearer edge and keeps its place`() {
    shown().call("update", 1, 0, 0, 0)
    // 10 000 px to the right clamps x to the screen width minus the window width, and the handle
    // docks right.
    host.drag(10_000f, 40f)
    val width = host.app.resources.displayMetrics.widthPixels
    val (x, y) = host.position!!
    assertEquals(width - host.windows[0].width, x)
    assertEquals("right", host.edge)
    host.call("hide")
    host.call("show")
    assertEquals(x to y, host.position)
    assertEquals("right", host.edge)
    host.drag(-10_000f, 0f)
    // dy 0 keeps y, and a far-left drag clamps x to 0.
    assertEquals(0 to y, host.position)
    assertEquals("left", host.edge)
  }

  @Test
  fun `a tap stops the ringtone and brings the app to the front`() {
    shown().call("ring")
    host.tap()
    assertFalse(host.ringing)
    val intent = host.startedActivity()!!
    assertEquals(Intent.ACTION_MAIN, intent.action)
    assertEquals(host.app.packageName, intent.component!!.packageName)
  }

  @Test
  fun `a tap with no launcher activity starts nothing`() {
    val host = OverlayHost(launcher = false)
    host.allowOverlay()
    host.call("show")
    host.tap()
    assertNull(host.startedActivity())
  }

  @Test
  fun `OnDestroy removes the handle`() {
    shown().call("ring")
    host.destroy()
    assertTrue(host.windows.isEmpty())
    assertFalse(host.ringing)
  }

  @Test
  fun `calls after the React context is gone throw ReactContextLost`() {
    host.appContext.reactContext = null
    // Both a query and a Function that adds a window throw once reactContext is null.
    assertThrows(Exceptions.ReactContextLost::class.java) { host.call("canDrawOverlays") }
    assertThrows(Exceptions.ReactContextLost::class.java) { host.call("show") }
  }
}
