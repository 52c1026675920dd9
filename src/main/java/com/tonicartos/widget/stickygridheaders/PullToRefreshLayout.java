/*
 * Runs a pull gesture through a small state machine shared by every method through mState and
 * mOffset. dispatchTouchEvent turns finger travel into an offset and claims the gesture from the
 * children. setOffset moves every child by that offset and picks INIT or a release state from the
 * indicator's height. On lift, release() either starts a refresh or load and calls the listener,
 * or animates back. refreshFinish and loadmoreFinish show the result and then animate to zero.
 * animateTo feeds each frame through setOffset, so frames follow the same state rules as finger
 * moves.
 */
package com.tonicartos.widget.stickygridheaders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;

/**
 * Pull-to-refresh container. Its content child (the first child that is Pullable) is pulled down at
 * its top to refresh and pulled up at its bottom to load more. The head view (id refresh_head) sits
 * just above the layout and the load-more view (id load_more) just below it; both are shown by moving
 * all children with the pull. If either is missing from the layout a plain one is built. In each,
 * the first TextView shows the state and the first ProgressBar spins while refreshing or loading.
 */
public class PullToRefreshLayout extends RelativeLayout {

    /**
     * INIT is idle or pulled less than the threshold. RELEASE_* means pulled past it. REFRESHING
     * and LOADING wait for the listener's work to end. DONE shows the result text before sliding
     * back.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    /**
     * Finger travel is halved, so a 400 px drag moves the content 200 px.
     */
    private static final float RESISTANCE = 0.5f;
    /**
     * Milliseconds the result text stays before the slide back. ANIMATION_MS is the length of each
     * slide.
     */
    private static final int RESULT_SHOW_MS = 500;
    private static final int ANIMATION_MS = 200;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener mListener;
    private View mHeadView;
    private View mLoadMoreView;
    private int mState = INIT;
    // > 0: the head view shows by this many pixels; < 0: the load-more view does.
    private float mOffset;
    /**
     * mDownY is used only for the touch-slop test. mLastY is the y of the last counted move, and
     * each step's delta is taken from it.
     */
    private float mDownY;
    private float mLastY;
    /**
     * True once this layout has claimed the current gesture; until the up, moves then drive the
     * offset and are kept from the children.
     */
    private boolean mDragging;
    private final int mTouchSlop;
    private ValueAnimator mAnimator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Minimum finger travel before a move may start a pull.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Ends a refresh as done (callers pass 0); does nothing when no refresh is running. */
    public void refreshFinish(int refreshResult) {
        if (mState == REFRESHING) {
            finish(mHeadView, R.string.refresh_succeed);
        }
    }

    /** Ends a load-more as done (callers pass 0); does nothing when no load is running. */
    public void loadmoreFinish(int refreshResult) {
        if (mState == LOADING) {
            finish(mLoadMoreView, R.string.load_succeed);
        }
    }

    /**
     * Entering DONE at once stops setOffset from changing the text. The result shows without
     * spinner, and after RESULT_SHOW_MS the view slides to 0, unless the state has left DONE in
     * the meantime.
     */
    private void finish(View stateView, int textId) {
        mState = DONE;
        showState(stateView, textId, false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == DONE) {
                    animateTo(0);
                }
            }
        }, RESULT_SHOW_MS);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children exist, so findViewById can see refresh_head and load_more.
        ensureChildren();
    }

    /**
     * Looks up each indicator only while its field is null, so later calls keep the views found
     * first. Either way, both texts are reset to their idle prompts.
     */
    private void ensureChildren() {
        if (mHeadView == null) {
            mHeadView = findViewById(R.id.refresh_head);
            if (mHeadView == null) {
                mHeadView = buildStateView();
                // The built view is appended after the content; onLayout positions it.
                addView(mHeadView);
            }
        }
        if (mLoadMoreView == null) {
            mLoadMoreView = findViewById(R.id.load_more);
            if (mLoadMoreView == null) {
                mLoadMoreView = buildStateView();
                addView(mLoadMoreView);
            }
        }
        showState(mHeadView, R.string.pull_to_refresh, false);
        showState(mLoadMoreView, R.string.pullup_to_load, false);
    }

    private View buildStateView() {
        // 12 dp in pixels; e.g. at density 2 the padding is 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout view = new LinearLayout(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        view.addView(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(getContext());
        text.setPadding(pad, 0, 0, 0);
        view.addView(text);
        // Full width, own height; onLayout sets the final position.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The first child in child order that implements Pullable, or null when there is none.
     */
    private Pullable getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return (Pullable) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout built in code gets no onFinishInflate, so the indicators are made here on the
        // first layout.
        if (mHeadView == null) {
            ensureChildren();
        }
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;
        // The head spans from minus its height to 0 and the load-more view starts at the bottom
        // edge, so both stay out of sight until the translation shifts them in; e.g. a 120 px head
        // shows fully at offset 120.
        mHeadView.layout(0, -mHeadView.getMeasuredHeight(), width, 0);
        mLoadMoreView.layout(0, height, width, height + mLoadMoreView.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                // A finger landing during a slide-back stops the animation, so the new drag
                // continues from the current offset. With the offset at 0 there is nothing to
                // stop.
                if (mAnimator != null && mOffset != 0) {
                    mAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            // Resets the reference y when a finger is added or lifted, so the next step's delta
            // starts from this event instead of the earlier one.
            case MotionEvent.ACTION_POINTER_UP:
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // This step's travel since the last counted move, times RESISTANCE.
                float dy = (y - mLastY) * RESISTANCE;
                // Inside the slop, moves pass to the children. mLastY is not updated here, so the
                // first counted step covers all travel since the down; e.g. with a 16 px slop, a
                // 10 px wobble does nothing.
                if (!mDragging && Math.abs(y - mDownY) < mTouchSlop) {
                    break;
                }
                mLastY = y;
                boolean pull = false;
                float offset = mOffset;
                // A pull down continues while the head is out. It starts from rest only when
                // moving down, no load is running and the content is at its top. The max keeps one
                // step from crossing zero; e.g. offset 30 and dy -50 gives 0.
                if (mOffset > 0 || (mOffset == 0 && dy > 0 && mState != LOADING && getContentView().canPullDown())) {
                    offset = Math.max(0, mOffset + dy);
                    pull = true;
                } else if (mOffset < 0 || (mOffset == 0 && dy < 0 && mState != REFRESHING && getContentView().canPullUp())) {
                    offset = Math.min(0, mOffset + dy);
                    pull = true;
                }
                // On the first pulling step the children get a CANCEL copied from this event, so a
                // press or scroll they began ends and lifting the finger fires no click.
                if (pull && !mDragging) {
                    mDragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    setOffset(offset);
                    // While dragging, the move is consumed and never reaches the children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture this layout claimed ends in release(); any other up or cancel
                // goes to the children.
                if (mDragging) {
                    mDragging = false;
                    release();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void release() {
        int headHeight = threshold(mHeadView);
        int loadHeight = threshold(mLoadMoreView);
        if (mOffset > 0) {
            // Past the threshold: enter REFRESHING, show the spinner, settle with the head fully
            // shown and notify the listener.
            if (mState == RELEASE_TO_REFRESH) {
                mState = REFRESHING;
                showState(mHeadView, R.string.refreshing, true);
                animateTo(headHeight);
                if (mListener != null) {
                    mListener.onRefresh(this);
                }
            } else {
                // Short of the threshold the head slides away; during a running refresh it slides
                // back to its full height; e.g. head 120 and offset 50 in INIT goes to 0.
                animateTo(mState == REFRESHING ? headHeight : 0);
            }
        } else if (mOffset < 0) {
            if (mState == RELEASE_TO_LOAD) {
                mState = LOADING;
                showState(mLoadMoreView, R.string.loading, true);
                animateTo(-loadHeight);
                if (mListener != null) {
                    mListener.onLoadMore(this);
                }
            } else {
                // Same choice for the load-more side, with negative targets.
                animateTo(mState == LOADING ? -loadHeight : 0);
            }
        }
    }

    /**
     * The indicator's measured height, or 60 dp when it is not measured yet; e.g. 120 px at
     * density 2.
     */
    private int threshold(View view) {
        int height = view.getMeasuredHeight();
        return height > 0 ? height : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setOffset(float offset) {
        mOffset = offset;
        // Content and both indicators move together, which is how the indicators come into view.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
        // While busy or showing a result only the position changes; the text stays.
        if (mState == REFRESHING || mState == LOADING || mState == DONE) {
            return;
        }
        if (offset > 0) {
            // Strictly past the height counts; with a 120 px head, offset 120 stays INIT and 121
            // becomes RELEASE_TO_REFRESH.
            int state = offset > threshold(mHeadView) ? RELEASE_TO_REFRESH : INIT;
            showState(mHeadView, state == INIT ? R.string.pull_to_refresh : R.string.release_to_refresh, false);
            mState = state;
        } else if (offset < 0) {
            int state = -offset > threshold(mLoadMoreView) ? RELEASE_TO_LOAD : INIT;
            showState(mLoadMoreView, state == INIT ? R.string.pullup_to_load : R.string.release_to_load, false);
            mState = state;
        }
    }

    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the current offset, so taking over from a drag or a cancelled animation
        // causes no jump.
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
                // Back at 0 after a result, or with a release state left from a pull, both prompts
                // and the state return to idle for the next pull.
                if (mOffset == 0 && (mState == DONE || mState == RELEASE_TO_REFRESH || mState == RELEASE_TO_LOAD)) {
                    mState = INIT;
                    showState(mHeadView, R.string.pull_to_refresh, false);
                    showState(mLoadMoreView, R.string.pullup_to_load, false);
                }
            }
        });
        mAnimator.start();
    }

    /** Sets the first TextView's text and shows the first ProgressBar only while busy. */
    private static void showState(View stateView, int textId, boolean busy) {
        // Works on built views and on XML layouts alike; a view lacking a TextView or ProgressBar
        // is simply left alone.
        TextView text = find(stateView, TextView.class);
        if (text != null) {
            text.setText(textId);
        }
        ProgressBar progress = find(stateView, ProgressBar.class);
        if (progress != null) {
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Depth-first: returns the view itself when it matches, else the first match among its
     * descendants in child order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
