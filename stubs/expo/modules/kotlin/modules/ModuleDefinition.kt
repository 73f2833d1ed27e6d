// Stand-in for expo-modules-core's module definition DSL. It keeps the module's name, each
// Function under its name, callable with a list of arguments as JS passes them, and the
// OnDestroy block, so that a host can call them.
package expo.modules.kotlin.modules

class ModuleDefinitionData {
  var name: String? = null
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var onDestroy: () -> Unit = {}

  /** Calls the Function [name] as JS would; throws for an unknown name or a wrong argument count. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = functions[name] ?: throw IllegalArgumentException("No Function '$name'")
    return function(args.toList())
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { args -> arguments(name, args, 0); body() }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    // Arguments are only cast here, where expo converts them, so an Int passed for a Double
    // parameter throws ClassCastException.
    functions[name] = { args -> arguments(name, args, 2).let { body(it[0] as P0, it[1] as P1) } }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) {
    functions[name] = { args ->
      arguments(name, args, 4).let { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
    }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun arguments(name: String, args: List<Any?>, count: Int): List<Any?> {
    require(args.size == count) { "$name takes $count arguments, got ${args.size}" }
    return args
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().apply(block)
