// Replacement for the StickyGridHeaders library's grid (com.tonicartos:stickygridheaders; the served
// 1.0.1 jar lacks setCanPullUp/Down). A GridView that puts each section's header on a row of its own,
// drawn across the whole width, above the section's items; the headers do not stick while scrolling.
// It is also the Pullable content of the app's PullToRefreshLayout.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Arrays;

public class StickyGridHeadersGridView extends GridView implements Pullable {

    // Set from the socket thread too: only stored here, read while touching.
    private volatile boolean mCanPullDown = true;
    private volatile boolean mCanPullUp = true;
    private HeadersAdapter mHeadersAdapter;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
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
        if (getCount() == 0 || getChildCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        if (!mCanPullUp || getCount() == 0 || getChildCount() == 0) {
            return false;
        }
        return getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getMeasuredHeight() - getPaddingBottom();
    }

    /**
     * Only a StickyGridHeadersSimpleAdapter gets header rows here; any other adapter, including
     * the library's StickyGridHeadersBaseAdapter, is passed to GridView unchanged and shows no
     * headers.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeadersAdapter != null) {
            mHeadersAdapter.detach();
            mHeadersAdapter = null;
        }
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            mHeadersAdapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
            super.setAdapter(mHeadersAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is known only now (auto_fit); the header rows depend on it.
        if (mHeadersAdapter != null && getNumColumns() > 0 && getNumColumns() != mHeadersAdapter.mColumns) {
            mHeadersAdapter.mColumns = getNumColumns();
            mHeadersAdapter.rebuild();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Holds a header view and lays it out over the whole grid width (the grid does not clip it). */
    private final class HeaderCell extends FrameLayout {

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            StickyGridHeadersGridView grid = StickyGridHeadersGridView.this;
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            int height = 0;
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int heightSpec = lp != null && lp.height > 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
                height = child.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /**
     * Empty cell that fills a row; it takes the height of the row's first cell, because GridView
     * places the next row under the last cell of a row.
     */
    private static final class FillerView extends View {

        View mReference;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = mReference == null ? 0 : mReference.getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /** The app's adapter with a header row before each section and fillers to end rows. */
    private final class HeadersAdapter extends BaseAdapter {

        private static final int SLOT_HEADER = -1;
        private static final int SLOT_FILLER = -2;

        private final StickyGridHeadersSimpleAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }
        };
        int mColumns = 1;
        // For each grid slot: SLOT_HEADER, SLOT_FILLER or 0 for an item; mPosition: the app position.
        private int[] mKind = new int[0];
        private int[] mPosition = new int[0];
        private int mCount;
        private View mRowFirst;

        HeadersAdapter(StickyGridHeadersSimpleAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
            build();
        }

        void detach() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        private void build() {
            int n = mAdapter.getCount();
            int cols = Math.max(1, mColumns);
            mCount = 0;
            for (int i = 0; i < n; i++) {
                if (i == 0 || mAdapter.getHeaderId(i) != mAdapter.getHeaderId(i - 1)) {
                    while (mCount % cols != 0) {
                        add(SLOT_FILLER, i - 1);
                    }
                    add(SLOT_HEADER, i);
                    for (int c = 1; c < cols; c++) {
                        add(SLOT_FILLER, i);
                    }
                }
                add(0, i);
            }
        }

        private void add(int kind, int position) {
            if (mCount == mKind.length) {
                mKind = Arrays.copyOf(mKind, mCount * 2 + 16);
                mPosition = Arrays.copyOf(mPosition, mCount * 2 + 16);
            }
            mKind[mCount] = kind;
            mPosition[mCount] = position;
            mCount++;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int slot) {
            return mKind[slot] == 0 ? mAdapter.getItem(mPosition[slot]) : null;
        }

        /**
         * Positions here, and in any item click or selection callback of this grid, are slots that
         * count header and filler cells; this stub does not translate them back to the app
         * adapter's positions, unlike the library, which hands its item listeners the adapter
         * position.
         */
        @Override
        public long getItemId(int slot) {
            return mKind[slot] == 0 ? mAdapter.getItemId(mPosition[slot]) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Header and filler slots are never enabled, so tapping a header does nothing; the library
         * offers header click and long-click listeners, which this stub does not have.
         */
        @Override
        public boolean isEnabled(int slot) {
            return mKind[slot] == 0 && mAdapter.isEnabled(mPosition[slot]);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int slot) {
            if (mKind[slot] == SLOT_HEADER) {
                return mAdapter.getViewTypeCount();
            }
            if (mKind[slot] == SLOT_FILLER) {
                return mAdapter.getViewTypeCount() + 1;
            }
            return mAdapter.getItemViewType(mPosition[slot]);
        }

        @Override
        public View getView(int slot, View convertView, ViewGroup parent) {
            View view;
            if (mKind[slot] == SLOT_HEADER) {
                HeaderCell cell = convertView instanceof HeaderCell
                        ? (HeaderCell) convertView : new HeaderCell(parent.getContext());
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View header = mAdapter.getHeaderView(mPosition[slot], old, cell);
                if (header != old) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                view = cell;
            } else if (mKind[slot] == SLOT_FILLER) {
                FillerView filler = convertView instanceof FillerView
                        ? (FillerView) convertView : new FillerView(parent.getContext());
                filler.mReference = mRowFirst;
                view = filler;
            } else {
                view = mAdapter.getView(mPosition[slot], convertView, parent);
            }
            if (slot % Math.max(1, mColumns) == 0) {
                mRowFirst = view;
            }
            return view;
        }
    }
}
