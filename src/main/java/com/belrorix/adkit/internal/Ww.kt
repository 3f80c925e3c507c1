package com.belrorix.adkit.internal

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subject: a(value) hands the value to every current subscriber; b(scheduler) gives a view whose
 * subscribers receive on that scheduler; a(onNext, onError) subscribes and returns what unsubscribes.
 */
class Ww<T> private constructor(
    private val subscribers: CopyOnWriteArrayList<(T) -> Unit>,
    private val scheduler: Executor?
) {
  constructor() : this(CopyOnWriteArrayList(), null)

  fun a(value: T) {
    subscribers.forEach { it(value) }
  }

  fun b(scheduler: Executor): Ww<T> = Ww(subscribers, scheduler)

  fun a(onNext: (T) -> Unit, onError: (Throwable) -> Unit): AutoCloseable {
    val disposed = AtomicBoolean(false)
    val deliver = { value: T ->
      if (!disposed.get()) {
        try {
          onNext(value)
        } catch (e: Exception) {
          onError(e)
        }
      }
    }
    val subscriber: (T) -> Unit = { value -> if (scheduler != null) scheduler.execute { deliver(value) } else deliver(value) }
    subscribers.add(subscriber)
    return AutoCloseable {
      disposed.set(true)
      subscribers.remove(subscriber)
    }
  }
}
