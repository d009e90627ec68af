/*
 * Logs the device's last known network-provider location once, off the main thread, through a
 * one-shot RxJava Observable. The single instance is created lazily under a lock. No fresh
 * location request is ever made. Without a location permission, or with no cached fix, nothing is
 * emitted or logged.
 */
package com.teltario.plants.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.v4.app.ActivityCompat

import com.teltario.plants.base.MyApplication

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers

import kotlin.LazyThreadSafetyMode

class LocationUtils private constructor() {

    fun getLocation() {
        val application = MyApplication.getInstance()
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        Observable.create(ObservableOnSubscribe<Location> {
            // Either fine or coarse permission is enough; returning early emits no item and never
            // calls onComplete.
            if (ActivityCompat.checkSelfPermission(
                    application,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    application,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有定位权限时直接返回
                return@ObservableOnSubscribe
            }
            // Gives only a cached fix, which may be null; a null fix emits nothing.
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            location?.run {
                it.onNext(this)
            }
        })
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.io())
            .doOnNext {
                Lu.i("location: 经度 = ${it.longitude}, 纬度 = ${it.latitude}")
            }
            .subscribe()
    }

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationUtils()
        }
    }
}
