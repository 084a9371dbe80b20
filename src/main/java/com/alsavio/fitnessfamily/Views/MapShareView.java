/*
 * Draws the banner overlay that goes on a shared workout map: a 960-pixel-wide translucent strip
 * of stat cells split by thin dividers and, when the workout has a badge, a caption line and a
 * badge image pinned to the left. The data-taking constructor stores the cells and history data,
 * and init then builds the whole view tree at once. createView calls createCell and addDivider for
 * each cell, and getWidthForCell splits the width using the badge flag set in the constructor. The
 * view is built once and does not react to later data changes.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.CSColor;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;

public class MapShareView extends FrameLayout {


    /**
     * Sizes are raw pixels, not dp, so the banner has the same pixel width on every screen.
     */
    private final int VIEW_WIDTH = 960;
    private final int VIEW_HEIGHT = 504;
    private ArrayList<MapShareCell> mapCells;
    private HistoryData mHistoryData;
    private boolean isBadgeEmpty;

    public MapShareView(Context context) {
        super(context);
        init();
    }

    public MapShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * This is the only constructor that supplies mapCells and mHistoryData, which createView reads
     * when init runs.
     */
    public MapShareView(Context context, ArrayList<MapShareCell> mapCells, HistoryData historyData) {
        super(context);
        this.mapCells = mapCells;
        this.mHistoryData = historyData;
        // isBadgeEmpty must be set before init, because getWidthForCell reads it while createView
        // is building the cells.
        isBadgeEmpty = TextUtils.isEmpty(mHistoryData.workOutInfo.badgeName);
        init();
    }

    private void init() {
        // The frame is fixed at VIEW_WIDTH wide and anchored to the bottom center of whatever
        // FrameLayout holds it.
        FrameLayout.LayoutParams frameParams = new LayoutParams(VIEW_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        setLayoutParams(frameParams);
        createView();
    }

    private void createView() {
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(VIEW_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setPadding(0, 10, 0, 10);

        LinearLayout detailsLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams detailsLP = new LinearLayout.LayoutParams(VIEW_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
        detailsLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        detailsLP.setMargins(0, 18, 0, 10);
        detailsLayout.setLayoutParams(detailsLP);
        detailsLayout.setPadding(0, 8, 6, 8);
        detailsLayout.setBackgroundColor(getResources().getColor(R.color.eighty_percent_transparent));
        // A divider is added after every cell except the last, so n cells get n-1 dividers, e.g.
        // three cells give cell, divider, cell, divider, cell.
        for (int i = 0; i < mapCells.size(); i++) {
            createCell(i, detailsLayout);
            if (i + 1 != mapCells.size()) {
                addDivider(detailsLayout);
            }
        }
        mainLayout.addView(detailsLayout);
        if (!TextUtils.isEmpty(mHistoryData.workOutInfo.badgeName)) {
            TextView tvBadgeDescription = new RegularTextView(getContext());
            tvBadgeDescription.setGravity(Gravity.CENTER);
            tvBadgeDescription.setTextColor(getResources().getColor(R.color.tw__solid_white));
            tvBadgeDescription.setText("EARNED THE " + mHistoryData.workOutInfo.badgeName.toUpperCase() + " BADGE!");
            // The 240-pixel left padding keeps the caption clear of the strip where the badge
            // image sits; getWidthForCell reserves the same 240 pixels.
            tvBadgeDescription.setPadding(240, 8, 0, 8);
            tvBadgeDescription.setBackgroundColor(getResources().getColor(R.color.eighty_percent_transparent));
            tvBadgeDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
            mainLayout.addView(tvBadgeDescription);
            tvBadgeDescription.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        addView(mainLayout);
        // The badge is added to the FrameLayout after mainLayout, so it is drawn on top of the
        // banner rather than inside the linear layout.
        if (!TextUtils.isEmpty(mHistoryData.workOutInfo.badgeName)) {

            BadgeView bv = new BadgeView(getContext());
            bv.setVisualContentForWinsDisplay(mHistoryData.workOutInfo, true, AppearanceManager.BadgeSize.BadgeSizeMedium);
            bv.setTextVisibility(GONE);
            // With UNSPECIFIED specs the badge reports its natural size, and its aspect ratio is
            // taken from that before the size is forced.
            bv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int bvMeasuredWidth = bv.getMeasuredWidth();
            int bvMeasuredHeight = bv.getMeasuredHeight();
            addView(bv);

            // Either way the badge is set to 120 pixels wide with its height scaled to keep the
            // measured ratio, e.g. 200x100 gives a ratio of 2.0 and a height of 60; only the
            // wider-than-120 case adds a 4-pixel top margin.
            if (bvMeasuredWidth > 120) {
                float ratio = ((float) bvMeasuredWidth / (float) bvMeasuredHeight);
                FrameLayout.LayoutParams params = (LayoutParams) bv.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.width = 120;
                params.height = (int) (params.width / ratio);
                params.leftMargin = 6;
                params.topMargin = 4;
            } else {
                float ratio = ((float) bvMeasuredWidth / (float) bvMeasuredHeight);
                FrameLayout.LayoutParams params = (LayoutParams) bv.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.width = 120;
                params.height = (int) (params.width / ratio);
                params.leftMargin = 6;
            }

        }

    }

    private void createCell(int position, ViewGroup viewGroup) {
        // The layout is inflated against this view with attachToRoot false, so it gets layout
        // params from the layout file; after addView the LinearLayout params are adjusted in
        // place.
        View cellView = LayoutInflater.from(getContext()).inflate(R.layout.map_details_fragment_cell, this, false);
        MapShareCell cell = mapCells.get(position);
        ImageView icon = FitnessUtils.findView(cellView, R.id.map_share_cell_icon);
        TextView cellProgress = FitnessUtils.findView(cellView, R.id.map_share_cell_progress);
        TextView cellTitle = FitnessUtils.findView(cellView, R.id.map_share_cell_title);
        icon.setImageResource(cell.iconResId);
        cellProgress.setText(cell.progress);
        cellTitle.setText(cell.title);
        viewGroup.addView(cellView);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) cellView.getLayoutParams();
        linearParams.gravity = Gravity.CENTER;
        linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        linearParams.width = getWidthForCell();
    }

    private void addDivider(ViewGroup viewGroup) {
        View divider = new View(getContext());
        // Each divider is a 4-pixel-wide white bar at 15% opacity that stretches to the strip's
        // full height.
        divider.setBackgroundColor(CSColor.parseColor("#FFFFFF"));
        divider.setAlpha(0.15f);
        divider.setPadding(0, 10, 0, 10);
        viewGroup.addView(divider);
        LinearLayout.LayoutParams dividerLP = (LinearLayout.LayoutParams) divider.getLayoutParams();
        dividerLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
        dividerLP.width = 4;
        dividerLP.gravity = Gravity.CENTER;
    }

    private int getWidthForCell() {
        // Spreads the usable width evenly and takes away a share of divider width, e.g. three
        // cells with a badge give (960-240)/3 - 4/2 = 238 pixels, and two cells without a badge
        // give 960/2 - 4/1 = 476.
        return ((VIEW_WIDTH - (isBadgeEmpty ? 0 : 240)) / mapCells.size()) - (4 / (mapCells.size() - 1));
    }

    public static class MapShareCell {
        public int iconResId;
        public String title;
        public String progress;
    }
}
