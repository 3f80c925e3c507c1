package com.belrorix.adkit.internal

/** Composite disposable: c adds a subscription, a disposes all that were added. */
class Ir {
  private val disposables = mutableListOf<AutoCloseable>()

  fun c(disposable: AutoCloseable) {
    synchronized(disposables) { disposables.add(disposable) }
  }

  fun a() {
    synchronized(disposables) {
      disposables.forEach { it.close() }
      disposables.clear()
    }
  }
}
