/*
 * Lays out a horizontal row of workout result cells, each with an icon, title and value, separated
 * by thin translucent dividers. setUpData stores the cell list and builds the row. updateCell,
 * addShareCell and removeShareCell change the list and then rebuild every child view from scratch.
 * Index 3 is reserved for a share cell that shows only an icon, and each cell gets an equal slice
 * of the screen width.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Helpers.CSColor;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;

public class EndWorkoutDataCollection extends LinearLayout {

    /**
     * Width in pixels of each divider view, also used when shrinking cell widths.
     */
    private final int DIVIDER_WIDTH = 4;

    private ArrayList<EndWorkoutDataCell> mCells;

    public EndWorkoutDataCollection(Context context) {
        this(context, null);
    }

    public EndWorkoutDataCollection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EndWorkoutDataCollection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Plain data for one cell; cellPosition is overwritten with the cell's list index on every
     * rebuild, and the stored click listener is attached to the inflated cell view.
     */
    public static class EndWorkoutDataCell{
        public String title;
        public String value;
        public int iconResId;

        View.OnClickListener mClickListener;
        public int cellPosition;

        public void setOnClickListener(OnClickListener listener) {
            mClickListener = listener;
        }

    }

    /**
     * The list is kept by reference, so addShareCell and removeShareCell also change the caller's
     * list. Must be called before any other public method, since they all read mCells.
     */
    public void setUpData(ArrayList listOfCells){

        mCells = listOfCells;

        setOrientation(HORIZONTAL);

        buildView(false);


    }

    /**
     * Adds a divider after every cell except the last, so n cells get n - 1 dividers.
     */
    private void buildView(boolean onMapExpand) {
        for (int i = 0; i < mCells.size(); i++){

            addCell(i, onMapExpand);

            if((i + 1) != mCells.size())
                addDividerBetweenCells();

        }
    }

    private void notifyDataSetChanged(boolean onMapExpand){

        removeAllViews();

        buildView(onMapExpand);

    }


    public void updateCell(int position, int value){

        // Zero is shown as --. The rebuild stacks text vertically only when the list holds four
        // cells, the same state addShareCell leaves behind.
        mCells.get(position).value = (value == 0) ? "--" : String.valueOf(value);
        notifyDataSetChanged(mCells.size() == 4);
    }


    public void addShareCell(OnClickListener listener){

        EndWorkoutDataCell data = new EndWorkoutDataCell();

        data.title = "";
        data.cellPosition = 3;
        data.value = "";
        data.iconResId = R.drawable.history_share_icon;

        // Needs at least three cells already in the list, otherwise add throws
        // IndexOutOfBoundsException.
        mCells.add(3, data);

        data.setOnClickListener(listener);

        notifyDataSetChanged(true);

    }

    public void removeShareCell(){
        // Removes whatever sits at index 3, so the list must hold four or more cells.
        mCells.remove(3);

        notifyDataSetChanged(false);
    }


    private void addCell(final int cellPosition, boolean onMapExpand) {

        // Inflating with this as root but without attaching gives the view
        // LinearLayout.LayoutParams, which the cast below relies on.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.end_workout_data_cell_runner, this, false);

        EndWorkoutDataCell cell = mCells.get(cellPosition);
        cell.cellPosition = cellPosition;

        v.setTag(cellPosition);

        ImageView image = FitnessUtils.findView(v, R.id.end_workout_data_cell_icon);
        ImageView errorImage = FitnessUtils.findView(v, R.id.end_workout_data_cell_progress_icon);
        TextView title = FitnessUtils.findView(v, R.id.end_workout_data_cell_title);
        TextView progress= FitnessUtils.findView(v, R.id.end_workout_data_cell_progress);

        image.setBackgroundResource(cell.iconResId);
        title.setText(cell.title);

        progress.setText(cell.value);

        addView(v);

        // Cells without a listener get null here, leaving them with no click handler.
        v.setOnClickListener(cell.mClickListener);

        LinearLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = getWidthForCell();


        // Expects the value view's parent to be a LinearLayout; in expanded mode its children are
        // stacked vertically.
        if(onMapExpand) ((LinearLayout)progress.getParent()).setOrientation(VERTICAL);

        // A value of exactly 0 swaps the text for the error icon. updateCell writes -- for zero,
        // so this only triggers for values supplied through setUpData.
        if(progress.getText().equals("0")){
            ((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

            errorImage.setVisibility(VISIBLE);

            progress.setVisibility(GONE);
            title.setVisibility(GONE);

        }


        if(cellPosition == 3){ // share cell shows only its icon

            // Filling the row height lets the lone icon span the whole bar.
            params.height = LayoutParams.MATCH_PARENT;
            title.setVisibility(GONE);
            progress.setVisibility(GONE);
        }


    }

    public void setVisualForMap(){
        this.setBackgroundColor(getResources().getColor(R.color.halftransparent));
        this.setPadding(0, 10, 0, 5);
    }


    private void addDividerBetweenCells(){

        View divider = new View(getContext());
        // White at 15% opacity.
        divider.setBackgroundColor(CSColor.parseColor("#FFFFFF"));
        divider.setAlpha(0.15f);

        addView(divider);

        //set the divider layout
        LinearLayout.LayoutParams dParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        dParams.height = LayoutParams.MATCH_PARENT;
        dParams.width = DIVIDER_WIDTH;
        dParams.gravity = Gravity.CENTER_VERTICAL;

    }


    /**
     * The screen width is split evenly among the cells, and the divider width is then reduced in
     * proportion. For example, 1080/4 - 4/3 = 270 - 1 = 269 using integer division. A single cell
     * has no divider.
     */
    private int getWidthForCell(){
        // Only reached from addCell, so the list holds at least one cell and the division is never
        // by zero.
        return AppearanceManager.getScreenWidth()/mCells.size() - (mCells.size() > 1 ? DIVIDER_WIDTH / (mCells.size() - 1) : 0);
    }

}
