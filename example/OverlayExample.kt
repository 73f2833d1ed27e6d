/*
 * Replays a calls file line by line against one OverlayHost, printing each line with its result
 * and then the phone's state. The first word picks a host action; any other word is called as a
 * module Function, with the remaining words as its arguments.
 */
package app.overlay.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the module from a calls file, as the app's JS, the person and the phone would.
 * mvn -q test -Dtest=OverlayExample [-Dcalls=FILE]; ordinary test runs skip it.
 */
@RunWith(RobolectricTestRunner::class)
class OverlayExample {
  @Test
  fun run() {
    val host = OverlayHost()
    // A relative path resolves against the working directory.
    val calls = File(System.getProperty("calls") ?: "example/calls.txt")
    for (line in calls.readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      val words = line.split(Regex("\\s+"))
      // A Unit result prints nothing, and an exception is printed in its place, so one failing
      // line does not stop the lines after it.
      val result = try {
        when (words[0]) {
          "allow-overlay" -> host.allowOverlay()
          "allow-battery" -> host.allowBattery()
          "drag" -> host.drag(words[1].toFloat(), words[2].toFloat())
          "tap" -> host.tap()
          "wait" -> host.passTime(words[1].toLong())
          "destroy" -> host.destroy()
          "lose-context" -> host.appContext.reactContext = null
          else -> host.call(words[0], *words.drop(1).map(::argument).toTypedArray())
        }.let { if (it == Unit) "" else " -> $it" }
      } catch (e: Exception) {
        " -> error ${e.javaClass.name}: ${e.message}"
      }
      println("> $line$result")
      println("  ${host.describe()}")
    }
  }

  /** A word as JS would pass it: whole numbers as Int, true/false as Boolean, the rest as String. */
  private fun argument(word: String): Any =
    word.toIntOrNull() ?: word.toBooleanStrictOrNull() ?: word
}
