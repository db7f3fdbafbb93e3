package com.selnelor.cameralib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Album grid that first offers each touch to a listener, such as a pull-to-refresh header. A touch
 * the listener takes is cancelled for the grid, so it starts no click or long press.
 */
public class HiGridView extends GridView {

    public interface OnTouchEventListen {
        /**
         * @return true when the listener has taken the event
         */
        boolean OnTouchEvent(MotionEvent event);
    }

    private OnTouchEventListen mTouchListen;

    public HiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnToulisten(OnTouchEventListen listen) {
        mTouchListen = listen;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchListen != null && mTouchListen.OnTouchEvent(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
