/*
 * Drives the module under Robolectric as the Expo host, the person and the phone would.
 * Construction prepares the phone in init before building every module listed in
 * expo-module.config.json, since property initialisers and init blocks run in declaration order.
 * Functions go through call, and every call, touch and destroy ends by idling the main looper a
 * few frames, so posted work and layouts land before anything is read. The readers take the handle
 * as the first window in the window manager and walk its children; newVibration and
 * startedActivity consume what they report, so each event shows once.
 */
package app.overlay.example

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.time.Duration

/**
 * Does the host's part under Robolectric, for the example and the tests: stands up a phone with a
 * default ringtone, its ring volume up and a launcher activity for the app; loads each module that
 * expo-module.config.json names for android, with the application as its context; calls their
 * Functions as JS would; plays what the person does; and reads what the phone shows.
 */
class OverlayHost(launcher: Boolean = true) {
  val app: Application = RuntimeEnvironment.getApplication()
  val appContext = AppContext(app)
  /**
   * Every MediaPlayer created after init, gathered by the create listener, so ringing can ask
   * whether any of them plays.
   */
  private val players = mutableListOf<ShadowMediaPlayer>()
  private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
  /**
   * The pattern seen at the last newVibration, compared by identity, so a pattern is reported once
   * and again only when a new array is set.
   */
  private var lastPattern: LongArray? = null

  init {
    // Frames come only as time passes, as on a phone, instead of each running the clock on.
    ShadowChoreographer.setPaused(true)
    val ringtone = Settings.System.DEFAULT_RINGTONE_URI
    // Gives the default ringtone a 3000 ms duration and no preparation delay, so a player set to
    // it can be prepared.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
    ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0)
    // With launcher false, nothing resolves the app's MAIN/LAUNCHER intent.
    if (launcher) {
      val main = ComponentName(app.packageName, "${app.packageName}.MainActivity")
      shadowOf(app.packageManager).addActivityIfNotPresent(main)
      shadowOf(app.packageManager).addIntentFilterForActivity(
        main,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
      )
    }
  }

  /**
   * Each class named must have a no-argument constructor and extend Module, and its appContext is
   * set before definition() is asked for; a missing file or class fails construction of the host.
   */
  val definitions: List<ModuleDefinitionData> =
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android")
      .getJSONArray("modules").let { names -> (0 until names.length()).map { names.getString(it) } }
      .map { name ->
        (Class.forName(name).getDeclaredConstructor().newInstance() as Module)
          .also { it.appContext = appContext }
          .definition()
      }

  /** Calls the Function [name] as JS would, then lets the main looper run. */
  fun call(name: String, vararg args: Any?): Any? {
    // The first module in config order that has the name takes the call.
    val definition = definitions.firstOrNull { name in it.functions }
      ?: throw IllegalArgumentException("No module has a Function '$name'")
    // The finally idles even when the Function throws, so work it posted still runs before the
    // caller reads the phone.
    try {
      return definition.call(name, *args)
    } finally {
      idle()
    }
  }

  /** Lets a few frames pass: enough for posted work and the layouts that it asks for. */
  fun idle() = passTime(3 * ShadowChoreographer.getFrameDelay().toMillis())

  /**
   * Runs main-looper tasks due within ms and moves the clock on; with the choreographer paused,
   * this is also what brings frames.
   */
  fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** The host destroys the modules and runs their OnDestroy. */
  fun destroy() {
    definitions.forEach { it.onDestroy() }
    idle()
  }

  /** The person switches on drawing over other apps. */
  fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

  /** The person exempts the app from battery optimisation. */
  fun allowBattery() {
    val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
  }

  /** A finger presses the handle, moves [dx], [dy] pixels and lifts. */
  fun drag(dx: Float, dy: Float) {
    touch(MotionEvent.ACTION_DOWN, 0f, 0f)
    touch(MotionEvent.ACTION_MOVE, dx, dy)
    touch(MotionEvent.ACTION_UP, dx, dy)
    idle()
  }

  /** A finger presses the handle and lifts without moving. */
  fun tap() {
    touch(MotionEvent.ACTION_DOWN, 0f, 0f)
    touch(MotionEvent.ACTION_UP, 0f, 0f)
    idle()
  }

  /**
   * Coordinates are offsets from a press at 0,0, stamped with the current uptime; with no window,
   * handle() is null and the !! throws.
   */
  private fun touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    handle()!!.dispatchTouchEvent(event)
    event.recycle()
  }

  val windows: List<View>
    get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

  /**
   * Null without a window; a first window that is not a LinearLayout throws ClassCastException.
   */
  private fun handle() = windows.firstOrNull() as LinearLayout?

  private fun children(group: ViewGroup?) = (0 until (group?.childCount ?: 0)).map { group!!.getChildAt(it) }

  /** The window's x, y. */
  val position: Pair<Int, Int>?
    get() = (handle()?.layoutParams as WindowManager.LayoutParams?)?.let { it.x to it.y }

  /** The edge that the handle is docked to: the icon stands first on the left, last on the right. */
  val edge: String?
    get() = handle()?.let { if (it.getChildAt(0) is FrameLayout) "left" else "right" }

  /** The disc with the logo and the badge. */
  val icon: FrameLayout?
    get() = children(handle()).firstOrNull { it is FrameLayout } as FrameLayout?

  /** The badge's text, or null while it is hidden. */
  val badge: String?
    get() {
      val badge = children(icon ?: return null).first { it is TextView } as TextView
      return if (badge.visibility == View.VISIBLE) badge.text.toString() else null
    }

  /**
   * Texts of the handle's first LinearLayout child, each of whose children must be a TextView;
   * empty with no window.
   */
  val labels: List<String>
    get() = children(children(handle()).firstOrNull { it is LinearLayout } as LinearLayout?)
      .map { (it as TextView).text.toString() }

  val ringing: Boolean
    get() = players.any { it.isReallyPlaying }

  /** The pattern of a vibration started since the last look, or null. */
  fun newVibration(): LongArray? =
    vibrator.pattern.takeIf { it !== lastPattern }.also { lastPattern = vibrator.pattern }

  /** The next activity that was started, or null. */
  fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

  /** One line of what the phone shows. */
  fun describe(): String {
    // Reading newVibration and startedActivity here consumes them, so a second describe, or a
    // later check, no longer sees them.
    val window = position?.let { (x, y) -> "window at $x,$y $edge" } ?: "no window"
    val badge = badge?.let { "badge $it" } ?: "no badge"
    val ring = if (ringing) "ringing" else "silent"
    val vibration = newVibration()?.let { "; vibrated ${it.joinToString("/")} ms" } ?: ""
    val activity = startedActivity()?.let { intent ->
      "; started " + listOfNotNull(intent.action, intent.component?.flattenToShortString(), intent.data).joinToString(" ")
    } ?: ""
    // Before show this reads, e.g., "no window, no badge, labels [], silent".
    return "$window, $badge, labels $labels, $ring$vibration$activity"
  }
}
