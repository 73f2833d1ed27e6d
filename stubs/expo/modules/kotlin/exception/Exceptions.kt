// Stand-in for expo-modules-core's Exceptions: only the one that the module throws.
package expo.modules.kotlin.exception

object Exceptions {
  /**
   * Here an IllegalStateException; in expo-modules-core it is a CodedException.
   */
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
