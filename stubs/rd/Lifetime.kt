// Replacement of the reactive library's lifetimes: a lifetime runs its termination actions, latest first, when it ends.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions += action else action()
  }

  /** A lifetime that ends with this one, or earlier by its own [terminate]. */
  fun createNested(): Lifetime = Lifetime().also { nested -> onTermination { nested.terminate() } }

  /**
   * Any holder can end it; in rd only a LifetimeDefinition terminates.
   */
  fun terminate() {
    if (!isAlive) return
    isAlive = false
    actions.asReversed().forEach { it() }
    actions.clear()
  }
}
