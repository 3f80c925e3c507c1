package com.belrorix.adkit.internal

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executors

/** Schedulers: computation(tag) is one background thread shared by the kit, so events keep their order. */
class AdKitSchedulers {
  /**
   * A daemon thread never keeps the process alive. With one thread, tasks run one at a time in
   * submission order.
   */
  private val computation = Schedulers.from(Executors.newSingleThreadExecutor { Thread(it, "adkit-computation").apply { isDaemon = true } })

  /** The tag names the caller that asks for the scheduler. */
  fun computation(tag: String): Scheduler = computation
}
