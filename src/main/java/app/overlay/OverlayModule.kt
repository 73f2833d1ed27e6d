package app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.abs
import kotlin.math.max

/**
 * Native overlay handle docked to the left or right screen edge. It shows
 * per-kind counts with a total badge and an idle pulse; a new item arriving
 * raises an animated alert with vibration and a looped ringtone. Tapping
 * the handle brings the app to the front.
 *
 * JS pushes the counts in via `update()`.
 */
class OverlayModule : Module() {

  private var overlayView: View? = null
  private var pulseAnimator: ObjectAnimator? = null
  private var iconContainer: View? = null
  private var badgeView: TextView? = null
  private var labelContainer: LinearLayout? = null
  private var layoutParams: WindowManager.LayoutParams? = null
  // Whether the handle is currently docked on the right edge; drag stops
  // snap it to the nearer edge and re-layout the icon/labels.
  private var onRightSide = false
  // Expanding ring shown around the icon while idle.
  private var pulseRing: View? = null

  private var idleAnimatorSet: AnimatorSet? = null
  private var alertAnimatorSet: AnimatorSet? = null
  private var ringtone: Ringtone? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private val stopRingtoneTask = Runnable { stopRingtone() }

  // Pushed in from JS via update().
  private var counts = intArrayOf(0, 0, 0, 0)
  private var ringtoneEnabled = true
  private var vibrateEnabled = true
  // Ringing-item total as of the previous update, to detect new arrivals;
  // -1 means there has been no update yet this show cycle.
  private var lastPendingCount = -1

  // Default labels; replaced from JS via setLabels().
  private var labels = arrayOf("Trip", "Request", "Order", "Delivery")

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  private val preferences by lazy {
    context.getSharedPreferences("etel_overlay", Context.MODE_PRIVATE)
  }
  private val windowManager: WindowManager
    get() = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

  override fun definition() = ModuleDefinition {
    Name("EtelOverlay")

    Function("canDrawOverlays") {
      Settings.canDrawOverlays(context)
    }

    Function("requestPermission") {
      if (!Settings.canDrawOverlays(context)) {
        val intent = Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:${context.packageName}")
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
      }
    }

    Function("show") {
      // View and window calls must run on the main thread, so every UI change is posted to
      // mainHandler.
      mainHandler.post { showOverlay() }
    }

    // trips / tripRequests / orders / deliveries counts, in that order.
    Function("update") { trips: Int, tripRequests: Int, orders: Int, deliveries: Int ->
      counts = intArrayOf(trips, tripRequests, orders, deliveries)
      mainHandler.post { updateBadge(countsPushed = true) }
    }

    Function("hide") {
      mainHandler.post { removeOverlay() }
    }

    Function("setAlerts") { sound: Boolean, vibrate: Boolean ->
      ringtoneEnabled = sound
      vibrateEnabled = vibrate
      true
    }

    // Fire a single alert on demand. Only rings if the overlay is actually shown.
    Function("ring") {
      mainHandler.post {
        // The check runs on the main thread, where overlayView is set and cleared.
        if (overlayView != null) playAlert()
      }
      true
    }

    Function("isIgnoringBatteryOptimizations") {
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    Function("requestIgnoreBatteryOptimizations") {
      try {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
          .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // startActivity throws if no activity handles the intent, which falls through to the
        // details screen.
        context.startActivity(intent)
      } catch (_: Exception) {
        // Fall back to the app's details screen.
        try {
          val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
          ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
          context.startActivity(intent)
        } catch (_: Exception) {}
      }
      true
    }

    // Push the localized labels in.
    Function("setLabels") { trip: String, tripRequest: String, order: String, delivery: String ->
      labels = arrayOf(trip, tripRequest, order, delivery)
      mainHandler.post { updateBadge() }
    }

    Function("isShowing") { overlayView != null }

    OnDestroy {
      mainHandler.post { removeOverlay() }
    }
  }

  private fun showOverlay() {
    // Calling show twice never adds a second window.
    if (overlayView != null || !canDrawOverlays()) return

    val wm = windowManager
    // From API 26 (Android 8.0), TYPE_APPLICATION_OVERLAY is the window type allowed for drawing
    // over other apps.
    val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      layoutType,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      // With TOP|START gravity, x and y are offsets from the top and start edges. They are saved
      // and clamped in those terms.
      gravity = Gravity.TOP or Gravity.START
      // The defaults apply until the first drag stores a position.
      val savedX = preferences.getInt("x", dp(8))
      val savedY = preferences.getInt("y", dp(32))
      // Dock to the edge nearer the saved position.
      onRightSide = savedX + dp(30) > context.resources.displayMetrics.widthPixels / 2
      x = savedX
      y = savedY
    }

    val view = buildOverlayView()
    try {
      wm.addView(view, params)
    } catch (_: Exception) {
      return
    }
    overlayView = view
    layoutParams = params
    // The view has no size until it is laid out. Clamping after that pass uses the real width and
    // height instead of the dp(60) fallback.
    view.post {
      clampAndUpdate(view, params, wm)
    }
    updateBadge()
  }

  private fun removeOverlay() {
    stopRingtone()
    idleAnimatorSet?.cancel()
    idleAnimatorSet = null
    pulseAnimator?.cancel()
    pulseAnimator = null
    alertAnimatorSet?.let { old ->
      alertAnimatorSet = null
      old.cancel()
    }
    pulseRing = null
    // Resetting to -1 makes the next show cycle's first update a baseline again instead of an
    // alert.
    lastPendingCount = -1
    iconContainer = null
    badgeView = null
    labelContainer = null
    // With no view attached, only the params need clearing.
    val view = overlayView ?: run {
      layoutParams = null
      return
    }
    overlayView = null
    layoutParams = null
    try {
      windowManager.removeView(view)
    } catch (_: Exception) {}
  }

  private fun buildOverlayView(): View {
    val iconSize = dp(46)
    val root = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(10), dp(10), dp(10), dp(10)) // room for the expanding ring / badge
      clipChildren = false
      clipToPadding = false
    }

    // The logo inside a disc: a white backing under a dark disc with a gold
    // stroke. The ring and badge are FrameLayout siblings on top, so
    // animating them never disturbs this layout.
    val icon = FrameLayout(context).apply {
      background = LayerDrawable(arrayOf<Drawable>(
        GradientDrawable().apply {          // white backing
          shape = GradientDrawable.OVAL
          setColor(Color.WHITE)
        },
        GradientDrawable().apply {          // dark disc with a gold stroke, inset over the backing
          shape = GradientDrawable.OVAL
          setColor(Color.parseColor("#FF0A0703"))
          setStroke(dp(3), Color.parseColor("#FFF2CC6B"))
        },
      )).apply { setLayerInset(1, dp(2), dp(2), dp(2), dp(2)) }
      elevation = dp(8).toFloat()
      clipChildren = false
    }

    // Expanding gold ring used by the pulse; hidden (alpha 0) at rest.
    val ring = View(context).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        setStroke(dp(3), Color.parseColor("#FFF2CC6B"))
      }
      alpha = 0f
    }
    icon.addView(ring, FrameLayout.LayoutParams(iconSize, iconSize))
    pulseRing = ring

    // The app's launcher icon, fitted inside the disc.
    val logo = ImageView(context).apply {
      try {
        setImageDrawable(context.packageManager.getApplicationIcon(context.packageName))
      } catch (_: Exception) {}
      scaleType = ImageView.ScaleType.FIT_CENTER
      val inset = dp(7)
      setPadding(inset, inset, inset, inset)
    }
    icon.addView(logo, FrameLayout.LayoutParams(iconSize, iconSize))

    // Red total badge pinned to the corner, hidden when the total is 0.
    val badge = TextView(context).apply {
      setTextColor(Color.WHITE)
      textSize = 10f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#FFE5484D"))
      }
      visibility = View.GONE
    }
    icon.addView(
      badge,
      FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP or Gravity.END)
    )

    // Per-kind counts and the repositioned label stack. placeOnSide()
    // arranges icon + labels horizontally depending on which screen edge
    // the handle is docked to; a drag stop can flip it between edges.
    val labelStack = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    iconContainer = icon
    badgeView = badge
    labelContainer = labelStack

    placeOnSide(root, onRightSide)

    setupDragListener(root)
    return root
  }

  /**
   * (Re)arrange the handle for the given edge: the icon toward the edge,
   * the label stack inward of it. Called when the view is built and after
   * a drag that moves the handle to the other edge.
   */
  private fun placeOnSide(root: LinearLayout, right: Boolean) {
    val icon = iconContainer ?: return
    val labelStack = labelContainer ?: return
    root.removeAllViews()
    val iconSize = dp(46)
    val gap = dp(6)
    val labelParams =
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT)
    if (right) {
      labelParams.rightMargin = gap
      labelStack.gravity = Gravity.END
      root.addView(labelStack, labelParams)
      root.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
    } else {
      labelParams.leftMargin = gap
      labelStack.gravity = Gravity.START
      root.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
      root.addView(labelStack, labelParams)
    }
    onRightSide = right
  }

  /**
   * Move the handle by the finger's offset from where it was pressed. Below
   * the touch slop the gesture is a tap, which opens the app; past it, it's
   * a drag, the view follows the finger, and on release the handle is
   * re-arranged for the nearer edge.
   */
  @android.annotation.SuppressLint("ClickableViewAccessibility")
  private fun setupDragListener(root: LinearLayout) {
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var startParamX = 0
    var startParamY = 0
    var dragging = false
    root.setOnTouchListener { view, event ->
      val params = layoutParams ?: return@setOnTouchListener false
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          downX = event.rawX
          downY = event.rawY
          startParamX = params.x
          startParamY = params.y
          dragging = false
          true
        }

        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - downX
          val dy = event.rawY - downY
          // Once past the slop, the gesture stays a drag until the next ACTION_DOWN.
          if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
            dragging = true
          }
          if (dragging) {
            // Raw coordinates are screen-relative. Offsetting from the start position keeps the
            // move stable while the window itself slides under the finger.
            params.x = startParamX + dx.toInt()
            params.y = startParamY + dy.toInt()
            clampToScreen(view, params)
            try {
              windowManager.updateViewLayout(view, params)
            } catch (_: Exception) {}
          }
          true
        }

        MotionEvent.ACTION_UP -> {
          if (dragging) {
            // This saves the position clamped during the move. finishDrag saves again after any
            // re-arrangement.
            savePosition()
            val screenWidth = context.resources.displayMetrics.widthPixels
            // Dock to whichever edge the handle's centre is nearer to; only
            // re-arrange when that edge changed.
            val newRight = (params.x + view.width / 2) > (screenWidth / 2)
            // onRightSide changes only through placeOnSide, so it always matches the current
            // arrangement.
            if (newRight != onRightSide) {
              placeOnSide(root, newRight)
              // placeOnSide changes the view's width, so the clamp and the saved position wait
              // until the next layout.
              view.post { finishDrag(view, params) }
            }
          } else {
            // A tap: stop the ringtone and open the app.
            stopRingtone()
            bringAppToFront()
          }
          true
        }

        else -> false
      }
    }
  }

  /** Keep the re-arranged handle on screen and persist its position. */
  private fun finishDrag(view: View, params: WindowManager.LayoutParams) {
    clampAndUpdate(view, params)
    savePosition()
  }

  private fun clampAndUpdate(
    view: View,
    params: WindowManager.LayoutParams,
    wm: WindowManager = windowManager
  ) {
    clampToScreen(view, params)
    try {
      wm.updateViewLayout(view, params)
    } catch (_: Exception) {}
  }

  private fun clampToScreen(view: View, params: WindowManager.LayoutParams) {
    val screen = context.resources.displayMetrics
    // Before layout, width and height are 0; dp(60) is used in their place.
    val w = if (view.width > 0) view.width else dp(60)
    val h = if (view.height > 0) view.height else dp(60)
    // max(0, …) keeps the range valid when the view is larger than the screen, since coerceIn
    // throws if max < min.
    params.x = params.x.coerceIn(0, max(0, screen.widthPixels - w))
    params.y = params.y.coerceIn(0, max(0, screen.heightPixels - h))
  }

  private fun savePosition() {
    val params = layoutParams ?: return
    preferences.edit().putInt("x", params.x).putInt("y", params.y).apply()
  }

  private fun bringAppToFront() {
    val pm = context.packageManager
    // There is no launch intent when the package has no launcher activity; the tap then does
    // nothing.
    val intent = pm.getLaunchIntentForPackage(context.packageName) ?: return
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    )
    context.startActivity(intent)
  }

  /**
   * Refresh counts + badge, then raise an alert only when a new item
   * arrives (the ringing count rose). Otherwise just settle back into the
   * idle pulse. The ringtone stops once the ringing count returns to 0.
   * Only counts pushed by update() are compared; show and setLabels just redraw.
   */
  private fun updateBadge(countsPushed: Boolean = false) {
    val badge = badgeView ?: return
    val labelStack = labelContainer ?: return
    val trips = counts[0]
    val tripRequests = counts[1]
    val orders = counts[2]
    val deliveries = counts[3]

    // Badge shows the total outstanding.
    val total = trips + tripRequests + orders + deliveries
    if (total > 0) {
      // The count is capped at "99+" to fit the 20dp badge.
      badge.text = if (total > 99) "99+" else total.toString()
      badge.visibility = View.VISIBLE
    } else {
      badge.visibility = View.GONE
    }

    labelStack.removeAllViews()
    // Show only the kinds that have a non-zero count.
    for (i in counts.indices) {
      if (counts[i] > 0) {
        labelStack.addView(buildLabelView("${labels[i]} ${counts[i]}"))
      }
    }

    // Only requests and orders count toward a new-item alert.
    val pending = tripRequests + orders
    // The first update after show never alerts, because lastPendingCount is -1; it only records a
    // baseline. For example -1→2 gives no alert, 2→3 alerts, and 3→2 does not.
    val hasNewItem = countsPushed && lastPendingCount >= 0 && pending > lastPendingCount
    if (countsPushed) lastPendingCount = pending

    // The ringtone keeps going while anything is pending. It stops at 0, on a tap, on hide, or
    // after the 15s timeout.
    if (pending == 0) {
      stopRingtone()
    }
    if (hasNewItem) {
      playAlert()
    } else if (alertAnimatorSet?.isRunning != true) {
      // No fresh alert: settle back into the idle pulse, picking the fast
      // (ripple) or slow (breath) variant for whether anything is counted.
      startPulse(total > 0)
    }

    // New labels or a badge visibility flip can change the view's size;
    // re-clamp once the view has been laid out again.
    overlayView?.let { view ->
      layoutParams?.let { params ->
        view.post { clampAndUpdate(view, params) }
      }
    }
  }

  /** Build one count label, e.g. "Trip 3". */
  private fun buildLabelView(text: String): TextView {
    return TextView(context).apply {
      this.text = text
      setTextColor(Color.parseColor("#FFD4AF37"))
      textSize = 11f
      typeface = Typeface.DEFAULT_BOLD
      setPadding(dp(8), dp(3), dp(8), dp(3))
      background = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat()
        setColor(Color.parseColor("#E60A0703"))
        setStroke(dp(1), Color.parseColor("#99D4AF37"))
      }
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(2) }
    }
  }

  /**
   * Idle pulse, depending on whether anything is counted:
   * - nothing → a gentle breathing of the icon only;
   * - something → a faster breath plus an expanding ripple ring.
   * Silent; vibration and ringtone belong to [playAlert].
   */
  private fun startPulse(anyCounted: Boolean) {
    // Both idle animators run forever. They are cancelled first so repeated calls never stack them
    // on the icon.
    pulseAnimator?.cancel()
    idleAnimatorSet?.cancel()
    val icon = iconContainer ?: return

    val alpha = ObjectAnimator.ofFloat(icon, "alpha", 1.0f, if (anyCounted) 0.9f else 0.8f).apply {
      duration = if (anyCounted) 500L else 1400L
      repeatMode = ValueAnimator.REVERSE
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
      start()
    }
    pulseAnimator = alpha

    val ring = pulseRing ?: return
    if (!anyCounted) {
      // Standby: keep the ring hidden, just breathe the icon.
      ring.alpha = 0f
      icon.scaleX = 1f
      icon.scaleY = 1f
      return
    }

    // A ring fading outward and a slight breath of the icon, looping.
    val animators = arrayOf(
      ObjectAnimator.ofFloat(ring, "scaleX", 1.0f, 1.7f),
      ObjectAnimator.ofFloat(ring, "scaleY", 1.0f, 1.7f),
      ObjectAnimator.ofFloat(ring, "alpha", 0.85f, 0.0f), // dim → fade out
      ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 1.12f),
      ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 1.12f),
    )
    for (a in animators) {
      a.duration = 1100L
      a.repeatCount = ValueAnimator.INFINITE
    }
    // Breath in/out (the ring animators just restart, sweeping out each time).
    for (a in arrayOf(animators[3], animators[4])) {
      a.repeatMode = ValueAnimator.REVERSE
    }

    AnimatorSet().apply {
      playTogether(animators.toList())
      start()
    }.also { idleAnimatorSet = it }
  }

  /**
   * Raise the alert for a new item: a repeated scale thump of the icon, a
   * vibration burst, then settle back into the idle pulse — and start the
   * (looped) ringtone if enabled.
   */
  private fun playAlert() {
    iconContainer?.let { icon ->
      alertAnimatorSet?.let { old ->
        alertAnimatorSet = null
        old.cancel()
      }
      val x = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 1.4f, 1.0f)
      val y = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 1.4f, 1.0f)
      for (a in arrayOf(x, y)) {
        a.duration = 350L
        // A repeatCount of 2 gives three thumps: 3 × 350ms = 1050ms.
        a.repeatCount = 2
      }
      // The idle animators also drive the icon's scale, so they are stopped to avoid fighting the
      // thump.
      idleAnimatorSet?.cancel()
      pulseRing?.alpha = 0f
      AnimatorSet().apply {
        playTogether(x, y)
        addListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            // cancel() also fires onAnimationEnd. playAlert and removeOverlay clear the field
            // before cancelling, so only the alert still current and still on screen brings back
            // the idle pulse.
            if (alertAnimatorSet === this@apply && overlayView != null) {
              startPulse(counts[0] + counts[1] + counts[2] + counts[3] > 0)
            }
          }
        })
      }.also { alertAnimatorSet = it }.start()
    }

    if (vibrateEnabled) {
      try {
        val vibrator =
          context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // The pattern waits 0ms, vibrates 220ms, pauses 120ms and vibrates 220ms. A repeat index
        // of -1 plays it once.
        val pattern = longArrayOf(0, 220, 120, 220)
        vibrator?.let {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            it.vibrate(VibrationEffect.createWaveform(pattern, -1))
          } else {
            @Suppress("DEPRECATION")
            it.vibrate(pattern, -1)
          }
        }
      } catch (_: Exception) {}
    }
    if (ringtoneEnabled) startRingtone()
  }

  /** Start the default ringtone looping; stops after 15s or when reset. */
  private fun startRingtone() {
    // Stopping first keeps at most one ringtone playing and one timeout pending.
    stopRingtone()
    try {
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      val media = RingtoneManager.getRingtone(context, uri) ?: return
      // Looping is only settable from API 28. Below that the ringtone plays through once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        media.isLooping = true
      }
      media.play()
      ringtone = media
      // The ringtone is capped at 15s even if nothing resets it.
      mainHandler.postDelayed(stopRingtoneTask, 15000)
    } catch (_: Exception) {}
  }

  private fun stopRingtone() {
    // Cancelling the pending timeout stops it from cutting off a later ringtone.
    mainHandler.removeCallbacks(stopRingtoneTask)
    val media = ringtone
    // The field is cleared before stop(), so a failing stop still leaves no ringtone recorded.
    ringtone = null
    try {
      media?.stop()
    } catch (_: Exception) {}
  }

  private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(context)

  private fun dp(value: Int): Int =
    (value * context.resources.displayMetrics.density).toInt()
}
