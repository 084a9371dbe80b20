/*
 * Implements a horizontal RecyclerView carousel that always settles with one item centered on the
 * screen and reports that "locked" item. When scrolling goes idle, onScrollStateChanged finds the
 * child under the screen center, nudges it into exact center with setCenter, and on the next idle
 * reports it through OnItemLockedListener and moves an optional ViewPager. Taps go through
 * RecyclerItemClickListener, which scrolls to the tapped item and forwards the click. Page changes
 * in the attached ViewPager scroll the list back the other way. mCurrentLockedCellPosition is
 * shared by all of these and by the custom smooth scroller that computes direction and duration
 * from it.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

public class MoreAppsScrollView extends RecyclerView {

    private OnItemClickListener mOnItemClickListener;

    private OnItemLockedListener mOnItemLockedListener;
    /**
     * Adapter position of the item last reported as centered; it starts at 0 and is updated only
     * by onScrollStateChanged and setSelection.
     */
    private int mCurrentLockedCellPosition;
    ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    ViewPager mViewPager;

    public MoreAppsScrollView(Context context) {
        super(context);
        init();
    }

    public MoreAppsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoreAppsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int halfScreenWidth = AppearanceManager.sharedInstance().getRealScreenSize()[0] / 2;
        // The side padding is half the screen minus half a cell, so the first and last items can
        // still reach the center, e.g. a 1080-pixel screen and a 300-pixel cell give 540 - 150 =
        // 390 on each side; clipToPadding false keeps neighbours drawn inside that padding.
        int padding = (int) (halfScreenWidth - getResources().getDimension(R.dimen.more_apps_scroller_cell_width) / 2.f);
        setPadding(padding, 0, padding, 0);
        setClipToPadding(false);
        mCurrentLockedCellPosition = 0;
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the already-locked item skips the scroll but still forwards the click to
                // the outside listener.
                if (mCurrentLockedCellPosition != position) {
                    smoothScrollToPosition(position);
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        }));
    }

    /**
     * Each call adds a new page listener to the pager, and none is ever removed.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        if (mViewPager != null)
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
    }


    /**
     * This must be called before scrolling, because the custom smooth scroller lives in
     * MyLinearLayoutManager and setSelection casts the layout manager to LinearLayoutManager.
     */
    public void setOrientation(int orientation) {
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(orientation);
        setLayoutManager(linearLayoutManager);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLockedListener(OnItemLockedListener onItemLockedListener) {
        this.mOnItemLockedListener = onItemLockedListener;
    }

    @Override
    public void onScrollStateChanged(int newState) {
        super.onScrollStateChanged(newState);
        // Centering only runs once motion has stopped; during drag or fling nothing is locked.
        boolean scrollStopped = newState == SCROLL_STATE_IDLE;
        if (scrollStopped) {
            View centeredView = getCenterView();
            // If the nearest item is off center, a corrective smooth scroll starts and returns
            // true; when that scroll goes idle this method runs again, finds an offset of 0, and
            // only then locks the item.
            boolean scrolling = setCenter(centeredView);
            if (!scrolling) {
                int position = getLayoutManager().getPosition(centeredView);
                if (mCurrentLockedCellPosition != position) {
                    // Needs setOnItemLockedListener to have been called; the pager is optional.
                    mOnItemLockedListener.onItemLocked(centeredView, position, true);
                    // Only a change of position notifies the listener, so settling again on the
                    // same item does not report it twice.
                    mCurrentLockedCellPosition = position;

                    if (mViewPager != null)
                        mViewPager.setCurrentItem(position, true);
                }

            }
        }
    }

    private boolean setCenter(View centeredView) {
        int toMoveInPix;
        if (centeredView != null) {
            // The offset is the child's center minus the screen's horizontal center, e.g. left 400
            // and width 300 on a 1080-pixel screen give 400 - 540 + 150 = 10 pixels to scroll
            // right.
            toMoveInPix = centeredView.getLeft() - AppearanceManager.sharedInstance().getRealScreenSize()[0] / 2 + centeredView.getWidth() / 2;
            if (toMoveInPix != 0) {
                smoothScrollBy(toMoveInPix, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first child whose hit rectangle contains the screen's horizontal center at half
     * this view's height, or null when the center falls in a gap between children.
     */
    private View getCenterView() {
        View result = null;
        int screenWidth = AppearanceManager.sharedInstance().getRealScreenSize()[0];
        int xCenter = screenWidth / 2;
        int yCenter = getHeight() / 2;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect hitRect = new Rect();
            child.getHitRect(hitRect);
            if (hitRect.contains(xCenter, yCenter)) {
                result = child;
                break;
            }
        }
        return result;
    }

    /**
     * Jumps without animation; offset 0 is measured from the start padding, which the padding set
     * in init makes the centered slot, and the listener is told with animated false.
     */
    public void setSelection(int position) {
        mCurrentLockedCellPosition = position;
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        lm.scrollToPositionWithOffset(position, 0);
        mOnItemLockedListener.onItemLocked(getCenterView(), position, false);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLockedListener {
        void onItemLocked(View view, final int position, boolean animated);
    }


    public class MyLinearLayoutManager extends LinearLayoutManager {

        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, final int position) {

            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // The scroll direction comes from comparing the target with the locked
                    // position, not from where the target's view is, so it points right for later
                    // items and left for earlier ones.
                    return new PointF(targetPosition > mCurrentLockedCellPosition ? 1 : -1, 0);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // One millisecond per pixel fixes a slow, uniform speed for the scroller.
                    return 1f;
                }

                @Override
                protected int calculateTimeForScrolling(int dx) {
                    // The duration is 100 ms for each item between the target and the locked item,
                    // e.g. moving from item 2 to item 5 takes 300 ms.
                    return Math.abs(getTargetPosition() - mCurrentLockedCellPosition) * 100;
                }

            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

    }


    /*
      Scrolls the list to the page selected in the attached ViewPager.
  */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            smoothScrollToPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    private class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // The detector returns true only on a completed single tap, so drags and flings pass
            // through to normal scrolling.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        GestureDetector mGestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // A tap on a child is handled here and the event is consumed, so the RecyclerView does
            // not also treat it as the start of a scroll.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }


        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
