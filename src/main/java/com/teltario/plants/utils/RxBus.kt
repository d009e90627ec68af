/*
 * Events go through one serialized PublishSubject, so any thread may send, and events sent before
 * a subscribe are not replayed.
 */
package com.teltario.plants.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * App-wide event bus: send posts an event to every subscriber of its type.
 */
class RxBus private constructor() {

    private val bus = PublishSubject.create<Any>().toSerialized()
    private val disposables = CompositeDisposable()

    fun send(event: Any) {
        bus.onNext(event)
    }

    fun <T> subscribe(type: Class<T>, consumer: Consumer<T>) {
        disposables.add(bus.ofType(type).subscribe(consumer))
    }

    fun unSubcribe() {
        // Disposes every subscription made by any caller; clear, unlike dispose, leaves the bus
        // open to new subscribers.
        disposables.clear()
    }

    companion object {
        @get:JvmName("instance")
        val instance by lazy { RxBus() }

        @JvmStatic
        fun getInstance(): RxBus = instance
    }
}
