/*
 * Stores itself as the static instance in onCreate, so getInstance works only after that, then
 * registers itself for activity callbacks and sets up the Album picker with a Glide loader. The
 * callbacks keep two values: current, the last activity to start or resume, and appCount, the
 * number of starts minus stops.
 */
package com.teltario.plants.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.teltario.plants.utils.GlideAlbumLoader
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig

/**
 * The app's Application: keeps the activity in front and the count of started activities, and
 * sets up Album with the Glide loader.
 */
class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    private var current: Activity? = null
    private var appCount = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
        Album.initialize(AlbumConfig.newBuilder(this).setAlbumLoader(GlideAlbumLoader()).build())
    }

    /**
     * Throws before any activity has started; current is never cleared, so it may be a stopped or
     * destroyed activity.
     */
    fun getAct(): Activity = current!!

    fun getAppCount(): Int = appCount

    override fun onActivityStarted(activity: Activity) {
        appCount++
        current = activity
    }

    override fun onActivityResumed(activity: Activity) {
        current = activity
    }

    override fun onActivityStopped(activity: Activity) {
        appCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private lateinit var instance: MyApplication

        @JvmStatic
        fun getInstance(): MyApplication = instance
    }
}
