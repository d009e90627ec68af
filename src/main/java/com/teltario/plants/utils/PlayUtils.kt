/*
 * Plays audio from a URL through a MediaPlayer and keeps a SeekBar in step with it. A
 * java.util.Timer fires every second on its own thread and, while audio plays and the bar is not
 * being dragged, posts a message to a Handler. The Handler then scales the player position onto
 * the bar. Buffering callbacks set the bar's secondary progress. stop() releases and nulls the
 * player, and playUrl builds a fresh one. cancelTimer ends the updates for good.
 */
package com.teltario.plants.utils

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.SeekBar
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class PlayUtils(
        private val skbProgress: SeekBar   //进度条对象
) : MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener {
    private val mTimer = Timer()
    internal var mTimerTask: TimerTask? = null
    internal lateinit var handleProgress : Handler
    var mediaPlayer: MediaPlayer? = null     //媒体对象

    // 每秒检查一次播放状态，通过Handler刷新进度条
    init {
        // The task runs on the Timer thread, so it only reads state and posts; all SeekBar writes
        // happen in the Handler.
        mTimerTask = object : TimerTask() {
            override fun run() {
                // Holds the lock that stop() takes, so the player is not released between the null
                // check and isPlaying.
                synchronized(this@PlayUtils) {
                    if (mediaPlayer == null)
                        return
                    // Skipping while the bar is pressed keeps the timer from moving the thumb
                    // under the user's finger.
                    if(mediaPlayer!!.isPlaying && !skbProgress.isPressed){
                        handleProgress.sendEmptyMessage(0)
                    }
                }
            }
        }

        // The no-argument Handler binds to the Looper of the thread building this object, so
        // PlayUtils must be built on a thread with a Looper, normally the main thread.
        handleProgress = object : Handler(){
            override fun handleMessage(msg: Message) {
                // stop() may have released the player after this message was queued.
                val player = mediaPlayer ?: return
                val position = player.currentPosition
                val duration = player.duration
                if(duration > 0){
                    // Multiplying before dividing keeps precision in integer math: max 100,
                    // position 30000 ms, duration 120000 ms gives 3000000 / 120000 = 25.
                    val pos = skbProgress.max * position / duration
                    skbProgress.progress = pos.toInt()
                }
            }
        }
        try {
            mediaPlayer = MediaPlayer()
            //设置媒体流类型为普通音频
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setOnBufferingUpdateListener(this)
        } catch (e: Exception) {
            Log.e("mediaPlayer", "error", e)
        }


        // Delay 0 and period 1000 ms start ticks at once, before any URL is set; until playback
        // begins, run() finds the player not playing and posts nothing.
        mTimer.schedule(mTimerTask, 0, 1000)
    }

    /**
     * Requires a live player: after stop() and before the next playUrl, the !! throws.
     */
    fun play() {
        mediaPlayer!!.start()
    }

    /**
     * Rebuilds the player if stop() released it. reset() returns an existing player to idle so
     * setDataSource is accepted again.
     */
    fun playUrl(url: String) {
        if (mediaPlayer == null) {
            try {
                mediaPlayer = MediaPlayer()
                //设置媒体流类型为普通音频
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer!!.setOnBufferingUpdateListener(this)
            } catch (e: Exception) {
                Log.e("mediaPlayer", "error", e)
            }

        }

        try {
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(url)
            // prepare() is synchronous, so this blocks the calling thread until the stream is
            // ready.
            mediaPlayer!!.prepare()    //缓冲
            mediaPlayer!!.start()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            // Only an IOException releases the player; the other caught exceptions leave it in
            // place.
            stop()
            e.printStackTrace()
        }
    }

    fun pause() {
        mediaPlayer!!.pause()
    }

    /**
     * Locks the same monitor as the timer task, so release cannot happen between its null check
     * and isPlaying.
     */
    @Synchronized
    fun stop() {
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    override fun onCompletion(player: MediaPlayer) {
        Log.e("mediaPlayer", "onCompletion")
    }

    override fun onBufferingUpdate(player: MediaPlayer, bufferingProgress: Int) {
        // Buffering arrives as a percentage and is assigned as-is, so it lines up with the bar
        // only when max is 100.
        skbProgress.secondaryProgress = bufferingProgress
        // This value is only logged; the bar's main progress is set by the Handler.
        val currentProgress = skbProgress.max * mediaPlayer!!.currentPosition / mediaPlayer!!.duration
        val playProgress = currentProgress.toString() + "% play"
        val bufferProgress = bufferingProgress.toString() + "% buffer"
        Log.e(playProgress, bufferProgress)
    }
    /**
     * A cancelled Timer cannot be rescheduled, so progress updates stop for this object; the
     * player is released only by stop().
     */
    fun cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask!!.cancel()
        }
        mTimer.cancel()

    }

}
