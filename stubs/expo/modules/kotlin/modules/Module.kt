// Stand-in for expo-modules-core's Module: the base class that the Expo host loads, hands its
// AppContext and asks for the module's definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
