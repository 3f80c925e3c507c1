package com.belrorix.adkit.internal

/** Holder of the latest value: the ad loader puts each ad it loads with a(), the ad screen reads it with k(). */
class Pw<T> {
  @Volatile
  private var value: T? = null

  fun a(value: T?) {
    this.value = value
  }

  fun k(): T? = value
}
