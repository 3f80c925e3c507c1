package com.belrorix.adkit.internal

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Schedulers: computation(tag) is one background thread shared by the kit, so events keep their order. */
class Yf {
  private val computation = Executors.newSingleThreadExecutor { Thread(it, "adkit-computation").apply { isDaemon = true } }

  /** The tag names the caller that asks for the scheduler. */
  fun computation(tag: String): Executor = computation
}
