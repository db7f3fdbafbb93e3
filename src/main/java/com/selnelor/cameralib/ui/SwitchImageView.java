package com.selnelor.cameralib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Photo viewer that shows the current photo between its previous and next ones and pages by
 * swiping. To the page handler it sends 1 (previous), 2 (next) and 3 once a photo has settled,
 * after the first display and after each page change. To the click handler it sends 1 (tap),
 * 2 (long press) and 3 when the toolbar's auto-hide time is up.
 */
public class SwitchImageView extends View {
    private static final int MSG_PREVIOUS = 1;
    private static final int MSG_NEXT = 2;
    private static final int MSG_SETTLED = 3;
    private static final int MSG_TAP = 1;
    private static final int MSG_LONG_PRESS = 2;
    private static final int MSG_AUTO_HIDE = 3;
    private static final int AUTO_HIDE_TIME = 5000;
    private static final int FRAME_TIME = 16;

    private Bitmap mCurBitmap;
    private Bitmap mNextBitmap;
    private Bitmap mBackBitmap;
    private boolean bVideo = false;
    private ImageView mPlayBtn;
    private Handler mPageHandler;
    private Handler mClickHandler;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;
    private final RectF mRect = new RectF();

    /**
     * Horizontal shift of the current photo: positive while it is dragged right, showing the
     * previous photo at its left.
     */
    private float mOffset = 0;
    private boolean bDragging = false;
    /**
     * The page asked for by the last swipe, 0 when none is pending.
     */
    private int mPendingPage = 0;
    private boolean bShown = false;
    private boolean bNotifySettled = false;

    public SwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                send(mClickHandler, MSG_TAP);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                send(mClickHandler, MSG_LONG_PRESS);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                bDragging = true;
                mOffset -= distanceX;
                if (mPlayBtn != null) {
                    mPlayBtn.setVisibility(GONE);
                }
                invalidate();
                return true;
            }
        });
    }

    public void setPageChange(Handler pageHandler, Handler clickHandler) {
        mPageHandler = pageHandler;
        mClickHandler = clickHandler;
    }

    /**
     * The play button over the view, shown while the current file is a video.
     */
    public void setPlayBtn(ImageView playBtn) {
        mPlayBtn = playBtn;
    }

    /**
     * Shows a new set of photos. With bSlide, after a page change, the new current photo slides
     * into place from where the swipe left it; otherwise it is shown in place. Either way the
     * page handler hears 3 once it has settled, except when an already shown set is only drawn
     * again, as after a rotation.
     */
    public void setImageBitmap(Bitmap cur, Bitmap next, Bitmap back, boolean isVideo, boolean bSlide) {
        mCurBitmap = cur;
        mNextBitmap = next;
        mBackBitmap = back;
        bVideo = isVideo;
        if (bSlide) {
            if (mPendingPage == MSG_PREVIOUS) {
                mOffset -= getWidth();
            } else if (mPendingPage == MSG_NEXT) {
                mOffset += getWidth();
            }
        } else {
            mOffset = 0;
        }
        mPendingPage = 0;
        if (bSlide || !bShown) {
            bShown = true;
            bNotifySettled = true;
        }
        settle();
    }

    /**
     * Replaces the current photo; null keeps it and only draws again.
     */
    public void updateImageBitmap(Bitmap cur) {
        if (cur != null) {
            mCurBitmap = cur;
        }
        updatePlayBtn();
        invalidate();
    }

    public void updateImageBack(Bitmap back) {
        mBackBitmap = back;
        invalidate();
    }

    public void updateImageNext(Bitmap next) {
        mNextBitmap = next;
        invalidate();
    }

    /**
     * Starts the toolbar's auto-hide time again.
     */
    public void openHidetoolbarTime() {
        if (mClickHandler != null) {
            mClickHandler.removeMessages(MSG_AUTO_HIDE);
            mClickHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, AUTO_HIDE_TIME);
        }
    }

    public void shutHidetoolbarTime() {
        if (mClickHandler != null) {
            mClickHandler.removeMessages(MSG_AUTO_HIDE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && bDragging) {
            bDragging = false;
            // A swipe over a quarter of the width asks for the page; the activity answers with
            // setImageBitmap, or not at all when it cannot page, and the photo slides back.
            if (mOffset > getWidth() / 4f) {
                mPendingPage = MSG_PREVIOUS;
                send(mPageHandler, MSG_PREVIOUS);
            } else if (mOffset < -getWidth() / 4f) {
                mPendingPage = MSG_NEXT;
                send(mPageHandler, MSG_NEXT);
            }
            settle();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        drawBitmap(canvas, mBackBitmap, mOffset - width);
        drawBitmap(canvas, mCurBitmap, mOffset);
        drawBitmap(canvas, mNextBitmap, mOffset + width);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mSettleTask);
        super.onDetachedFromWindow();
    }

    /**
     * Draws the bitmap fitted inside the view, shifted left or right by left.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float left) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float x = left + (getWidth() - w) / 2;
        float y = (getHeight() - h) / 2;
        mRect.set(x, y, x + w, y + h);
        canvas.drawBitmap(bitmap, null, mRect, null);
    }

    private void settle() {
        mHandler.removeCallbacks(mSettleTask);
        mHandler.post(mSettleTask);
    }

    /**
     * Halves the offset each frame until the photo is in place.
     */
    private final Runnable mSettleTask = new Runnable() {
        @Override
        public void run() {
            if (bDragging) {
                return;
            }
            if (Math.abs(mOffset) >= 2) {
                mOffset /= 2;
                invalidate();
                mHandler.postDelayed(this, FRAME_TIME);
                return;
            }
            mOffset = 0;
            mPendingPage = 0;
            invalidate();
            updatePlayBtn();
            if (bNotifySettled) {
                bNotifySettled = false;
                send(mPageHandler, MSG_SETTLED);
            }
        }
    };

    private void updatePlayBtn() {
        if (mPlayBtn != null) {
            mPlayBtn.setVisibility(bVideo ? VISIBLE : GONE);
        }
    }

    private static void send(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
