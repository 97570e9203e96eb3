/*
 * A vertical pull container that stacks the head bar, its single pullable child and the foot bar,
 * and onLayout shifts all three by pullDownY + pullUpY. dispatchTouchEvent grows pullDownY
 * (positive) or pullUpY (negative) by half the finger movement while the child allows it, and
 * switches between INIT and the two armed states. On release the layout either starts REFRESHING
 * or LOADING with a bar held open, or springs back. The host must then call refreshFinish or
 * loadmoreFinish, which shows the result and, after one second, zeroes the offsets and returns to
 * INIT.
 */
package com.zallenix.bluetoothmeter.view.pullableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载布局：唯一的子 View 须实现 Pullable。
 * 下拉超过头部高度松手则刷新，上拉超过底部高度松手则加载更多。
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * Any value other than SUCCEED is shown as a failure.
     */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    /**
     * Pulls move only between INIT and the two RELEASE_TO states; REFRESHING, LOADING and DONE
     * block pulls until finish returns to INIT.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    /** 拉动距离与手指移动距离之比 */
    private static final float RATIO = 2;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener mListener;
    private int mState = INIT;
    /**
     * pullDownY is zero or above and pullUpY zero or below; the move logic never lets both be
     * nonzero at once.
     */
    private float pullDownY, pullUpY;
    /**
     * This is the previous event's y, so deltas are taken per event.
     */
    private float lastY;
    /**
     * This becomes true once the gesture has moved the layout; it decides whether UP and CANCEL
     * are consumed and whether the child has already been cancelled.
     */
    private boolean isPulling;
    private TextView mHead, mFoot;
    private View mPullableView;
    /**
     * 50dp in pixels: both the height of each bar and the pull distance that arms a refresh or
     * load.
     */
    private final int mBarHeight;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        mHead = createBar(context);
        mFoot = createBar(context);
    }

    private TextView createBar(Context context) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(Color.DKGRAY);
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only on XML inflation, and it reads the child before the bars are added; any
        // further XML children are never measured or laid out here.
        mPullableView = getChildAt(0);
        // The head goes to index 0, above the content, and the foot is appended last.
        addView(mHead, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
        addView(mFoot, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
        changeState(INIT);
    }

    /**
     * 刷新结束
     *
     * @param refreshResult SUCCEED 成功，FAIL 失败
     */
    public void refreshFinish(int refreshResult) {
        // This text stays visible through the one-second DONE pause before the reset.
        mHead.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        finish();
    }

    /**
     * 加载结束
     *
     * @param loadResult SUCCEED 成功，FAIL 失败
     */
    public void loadmoreFinish(int loadResult) {
        mFoot.setText(loadResult == SUCCEED ? "加载成功" : "加载失败");
        finish();
    }

    private void finish() {
        // While in DONE, moves skip pulling and the bar stays at its held offset until the posted
        // reset runs.
        mState = DONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                pullDownY = 0;
                pullUpY = 0;
                changeState(INIT);
                // The relayout applies the zeroed offsets, so the content jumps back in one pass.
                requestLayout();
            }
        }, 1000);
    }

    private void changeState(int state) {
        mState = state;
        // INIT resets both texts and each other state changes only its own bar; DONE has no case,
        // so the result text is kept.
        switch (state) {
            case INIT:
                mHead.setText("下拉刷新");
                mFoot.setText("上拉加载更多");
                break;
            case RELEASE_TO_REFRESH:
                mHead.setText("释放立即刷新");
                break;
            case REFRESHING:
                mHead.setText("正在刷新...");
                break;
            case RELEASE_TO_LOAD:
                mFoot.setText("释放立即加载");
                break;
            case LOADING:
                mFoot.setText("正在加载...");
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If the child is not Pullable, pulling is disabled and every event passes straight
        // through.
        Pullable pullable = mPullableView instanceof Pullable ? (Pullable) mPullableView : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                isPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Halving means a 100px finger move shifts content 50px, so arming takes twice
                // mBarHeight of finger travel.
                float dy = (ev.getY() - lastY) / RATIO;
                // lastY is updated even when the pull is skipped, so a later pull starts from the
                // current finger position.
                lastY = ev.getY();
                if (pullable == null || (mState != INIT && mState != RELEASE_TO_REFRESH
                        && mState != RELEASE_TO_LOAD)) {
                    break;
                }
                // A pull-down continues while open, or starts on a downward move when no pull-up
                // is open and canPullDown allows it. Math.max stops it at 0, so pushing back
                // closes it rather than turning into a pull-up.
                if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && pullable.canPullDown())) {
                    pullDownY = Math.max(0, pullDownY + dy);
                    // With a 150px bar, 160px of pull arms a refresh, and dropping back to 140px
                    // returns to INIT.
                    changeState(pullDownY >= mBarHeight ? RELEASE_TO_REFRESH : INIT);
                } else if (pullUpY < 0 || (dy < 0 && pullable.canPullUp())) {
                    // This mirrors the pull-down case with negative offsets, capped at 0 from
                    // below.
                    pullUpY = Math.min(0, pullUpY + dy);
                    changeState(-pullUpY >= mBarHeight ? RELEASE_TO_LOAD : INIT);
                } else {
                    break;
                }
                // On the first pulled move the child gets a copy of the event as ACTION_CANCEL, so
                // it ends its own handling of this gesture.
                if (!isPulling) {
                    // 开始拉动后，列表不再接收这次触摸
                    isPulling = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // Returning true keeps later pulled moves away from the child.
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gestures that never pulled reach the child normally.
                if (!isPulling) {
                    break;
                }
                isPulling = false;
                if (mState == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    // The content snaps to exactly one bar height, however far it was pulled, so
                    // the head stays fully shown while refreshing.
                    pullDownY = mBarHeight;
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (mState == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    // The same snap for loading, with the foot fully shown.
                    pullUpY = -mBarHeight;
                    if (mListener != null) {
                        mListener.onLoadMore(this);
                    }
                } else {
                    // Released before the threshold, so both offsets spring back to zero.
                    pullDownY = 0;
                    pullUpY = 0;
                }
                requestLayout();
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The bars get the full width and exactly mBarHeight; the child gets exactly this layout's
        // size, so it fills the view when not pulled.
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barHeight = MeasureSpec.makeMeasureSpec(mBarHeight, MeasureSpec.EXACTLY);
        mHead.measure(exactWidth, barHeight);
        mFoot.measure(exactWidth, barHeight);
        if (mPullableView != null) {
            mPullableView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Only one offset is nonzero, so the sum is the signed shift; with a 150px bar, a
        // pullDownY of 60 puts the head at -90 to 60 and the child's top at 60.
        int offset = (int) (pullDownY + pullUpY);
        int height = b - t;
        mHead.layout(0, offset - mBarHeight, width, offset);
        if (mPullableView != null) {
            mPullableView.layout(0, offset, width, offset + height);
        }
        // The foot sits directly below the child, so an offset of -150 brings it fully into view
        // at the bottom.
        mFoot.layout(0, offset + height, width, offset + height + mBarHeight);
    }
}
