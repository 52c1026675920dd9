/*
 * Decides from the scroll position whether the surrounding layout may start a pull. Pull-down
 * needs the first row's top at or below the top padding, and pull-up needs the last row's bottom
 * within the bottom padding. Either direction is refused outright while its flag is false.
 */
package com.hikvision.automobile.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.tonicartos.widget.stickygridheaders.Pullable;

/**
 * ListView used as the content of a PullToRefreshLayout: pull-down at the top, pull-up at the bottom,
 * each allowed by its flag (both true by default).
 */
public class PullableListView extends ListView implements Pullable {

    /**
     * volatile makes a value written on one thread visible to reads on another.
     */
    private volatile boolean mCanPullDown = true;
    private volatile boolean mCanPullUp = true;

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        mCanPullDown = canPullDown;
    }

    public void setCanPullUp(boolean canPullUp) {
        mCanPullUp = canPullUp;
    }

    @Override
    public boolean canPullDown() {
        if (!mCanPullDown) {
            return false;
        }
        // An empty list, or one not yet laid out, allows pull-down so refresh still works with no
        // data; the same case refuses pull-up.
        if (getCount() == 0 || getChildCount() == 0) {
            return true;
        }
        // Example: with top padding 8, a first row at top 8 passes, while a row at top 0 is partly
        // scrolled past and the pull is refused.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        if (!mCanPullUp || getCount() == 0 || getChildCount() == 0) {
            return false;
        }
        // Example: height 800 and bottom padding 10; a last row ending at 790 passes, one ending
        // at 795 does not.
        return getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getMeasuredHeight() - getPaddingBottom();
    }
}
