/*
 * Checks base pieces one at a time, without the server: BaseActivity's counted loading dialog,
 * BaseObserver's code passing and error toasts, the SPUtils flags, PlayUtils dropping progress
 * after stop, and CardRatioImageView drawing a drawable with no intrinsic size.
 */
package com.teltario.plants

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.widget.SeekBar

import com.teltario.plants.Fixture.app
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.PlayUtils
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.AgreementActivity
import com.teltario.plants.view.customview.CardRatioImageView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class BaseTest {

    @Test
    fun loadingDialogStaysUntilEveryRequestEnds() {
        val controller = Robolectric.buildActivity(AgreementActivity::class.java).setup()
        val activity: BaseActivity = controller.get()
        activity.startNet()
        // Two starts need two ends: after one endNet the dialog is still showing.
        activity.startNet()
        val dialog = ShadowDialog.getLatestDialog()
        activity.endNet()
        assertTrue(dialog.isShowing)
        activity.endNet()
        assertFalse(dialog.isShowing)
        // An extra endNet with nothing pending must not push the count below zero, since one
        // startNet then has to show the dialog again.
        activity.endNet()
        activity.startNet()
        assertTrue(dialog.isShowing)
        // Stopping the activity hides the dialog, and a start and end afterwards leave it hidden.
        controller.pause().stop()
        assertFalse(dialog.isShowing)
        activity.startNet()
        activity.endNet()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun observerPassesTheCodeAndNamesEachFailure() {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        var got = -1
        val observer = object : BaseObserver<Any>(activity) {
            override fun onResponse(t: Any, code: Int) {
                got = code
            }
        }
        // An Rp passes its own code to onResponse; any other value arrives with code 0.
        observer.onNext(Rp(7, "x", null))
        assertEquals(7, got)
        observer.onNext("plain")
        assertEquals(0, got)
        // Each network exception has its own toast; any other error shows "error:" plus its
        // message.
        val cases = listOf(SocketTimeoutException() to "连接超时", ConnectException() to "连接异常",
                UnknownHostException() to "无法解析服务器", IllegalStateException("boom") to "error:boom")
        for ((error, message) in cases) {
            observer.onError(error)
            assertEquals(message, Fixture.toast())
        }
        val connectivity = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the same timeout gives the check-network toast instead of its
        // own.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        observer.onError(SocketTimeoutException())
        assertEquals("请检查您的网络连接", Fixture.toast())
    }

    @Test
    fun sessionFlagsFollowLoginTagsAndLogout() {
        val context = app()
        assertFalse(SPUtils.getLogin(context))
        assertTrue(SPUtils.getTag(context))
        // On empty preferences getTag and getStart read true, because both invert a stored false.
        assertTrue(SPUtils.getStart(context))
        SPUtils.putLogin(context)
        SPUtils.putToken(context, "t1")
        SPUtils.putTag(context)
        SPUtils.putStart(context)
        assertFalse(SPUtils.getTag(context))
        assertFalse(SPUtils.getStart(context))
        // logout removes login, token and tag but not start: token reads "", tag is true again and
        // start stays false.
        SPUtils.logout(context)
        assertFalse(SPUtils.getLogin(context))
        assertEquals("", SPUtils.getToken(context))
        assertTrue(SPUtils.getTag(context))
        assertFalse(SPUtils.getStart(context))
    }

    @Test
    fun progressQueuedBeforeStopIsDropped() {
        val bar = SeekBar(app())
        val play = PlayUtils(bar)
        // A progress message already queued when stop is called must leave the bar at 0 once the
        // looper runs.
        play.handleProgress.sendEmptyMessage(0)
        play.stop()
        Host.idle()
        play.cancelTimer()
        assertEquals(0, bar.progress)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cardImageDrawsAShapeWithoutIntrinsicSize() {
        val view = CardRatioImageView(app())
        view.setImageDrawable(GradientDrawable().apply { setColor(Color.GREEN) })
        view.layout(0, 0, 20, 10)
        val bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertEquals(Color.GREEN, bitmap.getPixel(10, 5))
    }
}
