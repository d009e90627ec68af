/*
 * Stops this pull-to-refresh layout from taking mostly-horizontal drags, so children can handle
 * them. On DOWN it records the start point. On MOVE, once sideways travel passes the touch slop
 * and exceeds vertical travel, it stops intercepting for the rest of the gesture. All other cases
 * go to SwipeRefreshLayout's own interception.
 */
package com.teltario.plants.view.customview

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

class VpSwipeRefreshLayout: SwipeRefreshLayout {
    private val mTouchSlop: Int;
    private var startX=0F;
    private var startY=0F;
    /**
     * This is true once the current gesture has been judged horizontal. DOWN, UP and CANCEL reset
     * it.
     */
    private var mIsVpDragger=false;

    /**
     * This is the only constructor, and it needs non-null attributes, as when the view is inflated
     * from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        var configuration=ViewConfiguration.get(context)
        mTouchSlop=configuration.scaledTouchSlop;
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when(ev.action){
            MotionEvent.ACTION_DOWN->{
                startY=ev.y;
                startX=ev.x;
                mIsVpDragger=false;
            }
            MotionEvent.ACTION_MOVE->{
                // Once the gesture is judged horizontal, every later MOVE is passed through
                // without measuring again.
                if(mIsVpDragger){
                    return false;
                }
                var endY=ev.y;
                var endX=ev.x;
                var distanceX=abs(endX-startX);
                var distanceY=abs(endY-startY);
                // With a slop of 16, a move of dx=20, dy=5 is horizontal, while dx=20, dy=25 goes
                // on to super.
                if(distanceX>mTouchSlop&&distanceY<distanceX){
                    mIsVpDragger=true;
                    return false;
                }
            }
            MotionEvent.ACTION_UP->{
                mIsVpDragger=false;
            }
            MotionEvent.ACTION_CANCEL->{
                mIsVpDragger=false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
