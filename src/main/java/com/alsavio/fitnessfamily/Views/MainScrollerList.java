/*
 * A horizontal RecyclerView carousel that keeps one cell centered on screen and drags a background
 * HorizontalScrollView along with it. Side padding lets the first and last cells reach the center.
 * When scrolling goes idle, the child under the screen center is nudged into alignment and then
 * reported as locked. Smooth scrolls run through a custom layout manager whose direction and
 * duration come from the locked position. List scroll deltas are scaled into background scrolls,
 * with the fractional remainder carried between calls.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

public class MainScrollerList extends RecyclerView
{
    private OnItemClickListener mOnItemClickListener;
    /**
     * The position last reported as centered. Taps, smooth-scroll direction and smooth-scroll
     * duration are all measured against it.
     */
    private int mCurrentLockedCellPosition;
    private OnItemLockedListener mOnItemLockedListener;
    private HorizontalScrollView mScreenBackgroundScrollView;
    /**
     * The fractional part of background scrolling not yet applied. Its sign follows the direction
     * of travel.
     */
    private float mPixelsCount;

    public MainScrollerList(Context context)
    {
        super(context);
        init();
    }

    public MainScrollerList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MainScrollerList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Half the screen minus half a cell on each side. With a 1080 px screen and 300 px cells
        // the padding is 390, so cell 0 is centered at 540. clipToPadding(false) lets cells draw
        // inside the padding.
        int padding = (int) (AppearanceManager.sharedInstance().getRealScreenSize()[0] / 2 - getResources().getDimension(R.dimen.main_scroller_cell_width) / 2);
        setPadding(padding, 0, padding, 0);
        setClipToPadding(false);
        setBackgroundColor(AppearanceManager.sharedInstance().getMainScrollerColor());
        mCurrentLockedCellPosition = 0;
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Tapping a cell that isn't locked scrolls it to the center. The client listener
                // is told about every tap either way.
                if (mCurrentLockedCellPosition != position)
                {
                    smoothScrollToPosition(position);
                }
                if (mOnItemClickListener != null)
                {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        }));
    }

    public void setOrientation(int orientation)
    {
        // The only place here that installs a layout manager. onScrollStateChanged and
        // setSelection rely on it.
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(orientation);
        setLayoutManager(linearLayoutManager);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLockedListener(OnItemLockedListener onItemLockedListener)
    {
        mOnItemLockedListener = onItemLockedListener;
    }

    @Override
    public void onScrollStateChanged(int state)
    {
        super.onScrollStateChanged(state);
        final boolean isFinished = (state == RecyclerView.SCROLL_STATE_IDLE);
        if (isFinished)
        {
            // If the centered child is off-center, setCenter starts another smooth scroll and the
            // lock waits for the next idle state. It is reported only once the child is aligned
            // and its position differs.
            View currentView = getCenterView();
            boolean scrolled = setCenter(currentView);
            if (!scrolled)
            {
                int position = getLayoutManager().getPosition(currentView);
                if (mCurrentLockedCellPosition != position)
                {
                    // Called without a null check, so a lock listener must be set before any
                    // scroll ends.
                    mOnItemLockedListener.onItemLocked(currentView, position, true);
                    mCurrentLockedCellPosition = position;
                }
            }
        }
    }

    private boolean setCenter(View view)
    {
        boolean scrolled = false;
        if (view != null)
        {
            // The distance from the child's center to the screen's center. With left 400, width
            // 300 and screen 1080: 400 - 540 + 150 = 10, so it scrolls 10 px right.
            final int scrollX = view.getLeft() - AppearanceManager.sharedInstance().getRealScreenSize()[0] / 2 + view.getWidth() / 2;
            if (scrollX != 0)
            {
                smoothScrollBy(scrollX, 0);
                scrolled = true;
            }
        }
        return scrolled;
    }

    /**
     * Hit-tests at half the screen width and half the view height, using screen width rather than
     * view width. It returns the first child containing that point, or null when the point falls
     * between children.
     */
    private View getCenterView()
    {
        View view = null;
        int screenWidth = AppearanceManager.sharedInstance().getRealScreenSize()[0];
        final int x = screenWidth / 2;
        final int y = getHeight() / 2;

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            final Rect bounds = new Rect();
            child.getHitRect(bounds);

            if (bounds.contains(x, y))
            {
                view = child;
                break;
            }
        }
        return view;
    }

    public interface OnItemLockedListener
    {
        void onItemLocked(View view, int position, boolean fromCentering);
    }

    @Override
    public void onScrolled(int dx, int dy)
    {
        super.onScrolled(dx, dy);

        // With the double negation in scrollBackgroundByDeltaX, the background moves by dx divided
        // by the scroll factor, in the list's direction.
        scrollBackgroundByDeltaX(-dx);
    }

    private void scrollBackgroundByDeltaX(int deltaX)
    {
        if (mScreenBackgroundScrollView != null)
        {
            // Accumulate sub-pixel amounts until at least one whole pixel can be scrolled
            double scrollBy = -deltaX / getScrollFactor();
            // With a factor of 2.5 and dx 3, this adds 1.2. The view scrolls 1 px and keeps 0.2,
            // because the int cast truncates toward zero for either sign.
            mPixelsCount += scrollBy;
            if (Math.abs(mPixelsCount) >= 1)
            {
                mScreenBackgroundScrollView.scrollBy((int) mPixelsCount, 0);
                mPixelsCount -= (int) mPixelsCount;
            }
        }
    }

    private float getScrollFactor()
    {
        float cellWidth = getResources().getDimension(R.dimen.main_scroller_cell_width);
        // Maps the list's full scroll range onto the background's. With 300 px cells and 5 items
        // the list spans 1200 px. With a 3240 px image on a 1080 px screen the background spans
        // 2160 px, so the factor is 0.556 and each list pixel moves the background 1.8 px.
        float totalScrollerWidth = cellWidth * (getAdapter().getItemCount() - 1);
        float backgroundImageWidth = mScreenBackgroundScrollView.getChildAt(0).getWidth() - getScreenWidth();
        return totalScrollerWidth / backgroundImageWidth;
    }

    private int getScreenWidth()
    {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public void setScrollableView(HorizontalScrollView scrollView)
    {
        mScreenBackgroundScrollView = scrollView;
        mScreenBackgroundScrollView.setHorizontalScrollBarEnabled(false);
        // Every touch is consumed, so the background can only move with the list.
        mScreenBackgroundScrollView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    public void setSelection(int position)
    {
        // Set first, so the locked position matches the new selection before scrolling.
        mCurrentLockedCellPosition = position;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Position 3 with 300 px cells gives 900. The value is negated here and negated again
        // inside, so the background targets 900 divided by the factor.
        final int scroll = (int) (position * getResources().getDimension(R.dimen.main_scroller_cell_width));
        scrollBackgroundToNewPosition(-scroll);
        mOnItemLockedListener.onItemLocked(getCenterView(), position, false);
    }

    private void scrollBackgroundToNewPosition(final int x)
    {
        if (mScreenBackgroundScrollView != null)
        {
            // A width of 0 means the background has no layout yet. The scroll then waits for the
            // first global layout, and the listener removes itself so it runs only once.
            if (mScreenBackgroundScrollView.getWidth() > 0)
            {
                float tempPixelsCount = -x / getScrollFactor();
                mScreenBackgroundScrollView.scrollTo((int) tempPixelsCount, 0);
                // The fraction is kept so later incremental scrolls continue from the exact
                // position.
                mPixelsCount = tempPixelsCount - (int) tempPixelsCount;
            }
            else
            {
                mScreenBackgroundScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        mScreenBackgroundScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        float tempPixelsCount = -x / getScrollFactor();
                        mScreenBackgroundScrollView.scrollTo((int) tempPixelsCount, 0);
                        mPixelsCount = tempPixelsCount - (int) tempPixelsCount;
                    }
                });
            }
        }
    }

    private class RecyclerItemClickListener implements OnItemTouchListener
    {
        private OnItemClickListener mListener;

        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener)
        {
            mListener = listener;
            mGestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener()
                    {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e)
                        {
                            return true;
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
        {
            View childView = view.findChildViewUnder(e.getX(), e.getY());

            // On API 21 and above, the child's hotspot moves to the touch point in its own
            // coordinates, so a ripple starts where the finger is.
            if (childView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                float x = e.getX() - childView.getLeft();
                float y = e.getY() - childView.getTop();
                childView.drawableHotspotChanged(x, y);
            }

            // Every event goes to the detector, which reports true only on a single tap up. Only
            // then is the click fired and the event intercepted.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e))
            {
                mListener.onItemClick(childView, view.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
        {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {
        }
    }

    public class MyLinearLayoutManager extends LinearLayoutManager
    {
        public MyLinearLayoutManager(Context context)
        {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, final int position)
        {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext())
            {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition)
                {
                    // The direction is relative to the locked cell: +1 for a target past it,
                    // otherwise -1.
                    return new PointF(targetPosition > mCurrentLockedCellPosition ? 1 : -1, 0);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
                {
                    return 1;
                }

                @Override
                protected int calculateTimeForScrolling(int dx)
                {
                    // Duration is 100 ms per cell from the locked position, so moving from 2 to 5
                    // takes 300 ms and the same position takes 0.
                    return Math.abs(getTargetPosition() - mCurrentLockedCellPosition) * 100;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }
}
