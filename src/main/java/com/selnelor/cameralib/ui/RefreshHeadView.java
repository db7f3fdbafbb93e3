package com.selnelor.cameralib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Pull-to-refresh header above a list. The list hands its touches to onTouch: a downward pull
 * while the list is at its top opens the header, and releasing it pulled far enough refreshes.
 * The header stays hidden otherwise.
 */
public class RefreshHeadView extends TextView {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    /**
     * The header opens by half the finger's travel.
     */
    private static final float PULL_RATIO = 0.5f;
    private static final int REFRESH_HEIGHT_DP = 60;

    private final int mRefreshHeight;
    private final int mTouchSlop;
    private AbsListView mListView;
    private PullToRefreshListener mListener;
    private float mDownY;
    private boolean bPulling = false;
    private int mHeight = 0;

    public RefreshHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    public void setAbsListView(AbsListView listView) {
        mListView = listView;
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Closes the header once the refresh it started is handled.
     */
    public void finishDataRefreshing() {
        setHeaderHeight(0);
    }

    /**
     * @return true when the event belongs to a pull and the list must not handle it
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, because the opening header moves the list under the finger.
                mDownY = event.getRawY();
                bPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float pull = (event.getRawY() - mDownY) * PULL_RATIO;
                if (!bPulling && (pull < mTouchSlop || !isListAtTop())) {
                    return false;
                }
                bPulling = true;
                int height = (int) Math.max(pull, 0);
                setText(height >= mRefreshHeight ? R.string.cameralib_refresh_release : R.string.cameralib_refresh_pull);
                setHeaderHeight(height);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!bPulling) {
                    return false;
                }
                bPulling = false;
                if (mHeight >= mRefreshHeight && mListener != null) {
                    setText(R.string.cameralib_refreshing);
                    setHeaderHeight(mRefreshHeight);
                    mListener.onRefresh();
                } else {
                    setHeaderHeight(0);
                }
                return true;
            default:
                return bPulling;
        }
    }

    private boolean isListAtTop() {
        if (mListView == null || mListView.getChildCount() == 0) {
            return true;
        }
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private void setHeaderHeight(int height) {
        mHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
        setVisibility(height > 0 ? VISIBLE : GONE);
    }
}
