package com.belrorix.adkit.internal

/** Holder of the latest value: the ad loader puts each ad it loads with set(), the ad screen reads it with get(). */
class LatestValue<T> {
  /**
   * Volatile, so a set on one thread is visible to a get on another.
   */
  @Volatile
  private var value: T? = null

  fun set(value: T?) {
    this.value = value
  }

  fun get(): T? = value
}
