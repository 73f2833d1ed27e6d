// Stand-in for expo-modules-core's AppContext, which the Expo host hands to each module.
// It holds only the React context; the host sets it to null when that context is gone.
package expo.modules.kotlin

import android.content.Context

class AppContext(var reactContext: Context?)
