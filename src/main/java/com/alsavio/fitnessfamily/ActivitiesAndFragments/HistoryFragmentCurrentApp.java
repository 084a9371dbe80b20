/*
 * Shows the current app's workout history as a list with one row per record, plus a header that
 * sums all records and a footer. onCreateView loads the records from the DataManager singleton
 * into one list that the fragment and its adapter share, so sorting, deletion and totals all act
 * on that same list. Each getView call fills one row and also rewrites the shared header, with
 * labels and totals chosen by that row's app type, run or strength. Tapping a row with a route
 * opens a map details screen, and the share button opens a share dialog. A long press deletes the
 * record from the DataManager and the list, then refreshes the list, the progress bar, the side
 * menu and the listener.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimationListener;
import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.HistoryShareDialog;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class HistoryFragmentCurrentApp extends Fragment {
    /**
     * Inflated in onCreateView and attached to the list only when records exist at that moment.
     * Their child views are rewritten from the adapter's getView rather than set once here.
     */
    public View header,footer;
    public ProgressBar progressBar;
    TextView noRecords;
    /**
     * Replaced by loadData. The adapter keeps this same list object, so removals in the adapter
     * also change this field's contents.
     */
    ArrayList<HistoryData> thisAppHistory = new ArrayList<>();
    public ListView historyListView;
    HistoryScrollerAdapter mAdapter;
    /**
     * Called after every confirmed delete, so setOnUpdateHistoryDataListener must be called before
     * the user can delete a record.
     */
    OnUpdateHistoryDataListener mListener;

    public HistoryFragmentCurrentApp() {
        // Required empty public constructor
    }

    /**
     * Lets the owner react after a history record has been deleted from this list.
     */
    public interface OnUpdateHistoryDataListener{
        public void onUpdateData();
    }

    public void setOnUpdateHistoryDataListener(OnUpdateHistoryDataListener listener){
        mListener = listener;
    }


    /**
     * Takes no arguments; all data is read from DataManager when the view is created.
     */
    public static HistoryFragmentCurrentApp newInstance(){
        HistoryFragmentCurrentApp fragment = new HistoryFragmentCurrentApp();
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_history_fragment_current_app, container, false);

        // Must run before the adapter is built below, because the adapter stores whatever list
        // object thisAppHistory holds at that point.
        loadData();
        // Inflated with no parent, because the list view places them itself as its header and
        // footer.
        header = getActivity().getLayoutInflater().inflate(R.layout.history_table_header_view, null);
        footer = getActivity().getLayoutInflater().inflate(R.layout.history_table_footer_view, null);
        progressBar = FitnessUtils.findView(header, R.id.pb_history_progress_bar);
        noRecords = FitnessUtils.findView(v, R.id.tv_history_no_records);
        noRecords.setVisibility(View.GONE);

        historyListView = FitnessUtils.findView(v, R.id.lv_history_table);

        // Header and footer are added only when records exist, and before setAdapter, which older
        // Android versions require. With no records the list shows noRecords through setEmptyView
        // instead.
        if (thisAppHistory.size() != 0) {
            historyListView.addHeaderView(header, null, false);
            historyListView.addFooterView(footer, null, false);
        }

        mAdapter = new HistoryScrollerAdapter(this, thisAppHistory);
        historyListView.setAdapter(mAdapter);
        historyListView.setEmptyView(noRecords);


        // Re-sorts the shared list in place, newest completion date first.
        mAdapter.sortByDate();
        // progressBar lives inside the header, so this works even when the header was not
        // attached.
        reloadProgressBar();

        return v;
    }

    public void loadData(){
        // Passing true asks DataManager for the records of this bundle, which are then returned
        // date-sorted.
        thisAppHistory = DataManager.sharedInstance().dateSortedHistoryArray(getActiveHistoryArray(true));
    }

    /**
     * Needs onCreateView to have run first, since it uses mAdapter and progressBar.
     */
    public void refresh(){
        mAdapter.notifyDataSetChanged();
        reloadProgressBar();
    }

    private void reloadProgressBar(){
        progressBar.setProgress(DataManager.sharedInstance().reloadProgress());
    }

    private ArrayList<HistoryData> getActiveHistoryArray(boolean thisBundle){
        return DataManager.sharedInstance().getHistoryArrayThisBundle(thisBundle);
    }



    /**
     * Adapter over the fragment's history list. Besides rows, it fills the shared header totals
     * and handles the share, map and delete actions.
     */
    private class HistoryScrollerAdapter extends BaseAdapter{
        private ArrayList<HistoryData> thisAppHistoryArray = new ArrayList<>();
        private Context mContext;

        /**
         * Stores the caller's list by reference, not a copy, and takes its context from the
         * fragment's activity.
         */
        public HistoryScrollerAdapter(HistoryFragmentCurrentApp fragment, ArrayList<HistoryData> history){
            mContext = fragment.getActivity();
            thisAppHistoryArray = history;
        }

        @Override
        public int getCount() {
           return thisAppHistoryArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the record. The row code reads records from
            // thisAppHistoryArray by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each drawn row also makes the toolbar visible again, which shows it once more after
            // openMapFragment hid it and the list returns.
            ViewHolder holder;
            ((MainActivity)getActivity()).getActionBarToolbar().setVisibility(View.VISIBLE);

            // New row: looks up its child views once, caches them in a ViewHolder stored as the
            // tag, and gives the share button a white ripple.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_history_table, parent, false);

                holder.mainLayout = FitnessUtils.findView(convertView, R.id.history_row_layout_main);
                holder.workoutDate = FitnessUtils.findView(convertView,R.id.history_row_tv_workout_date);
                holder.btnShare = FitnessUtils.findView(convertView, R.id.history_row_btn_share);
                holder.workoutDescription = FitnessUtils.findView(convertView,R.id.history_row_tv_workout_info);
                holder.workoutIcon = FitnessUtils.findView(convertView, R.id.history_row_iv_workout_icon);
                holder.badgeLayout = FitnessUtils.findView(convertView, R.id.history_row_layout);
                holder.badgeDescription = FitnessUtils.findView(convertView, R.id.history_row_tv_badge_info);
                holder.kmLayout = FitnessUtils.findView(convertView, R.id.history_row_layout_km);
                holder.kmDescription = FitnessUtils.findView(convertView, R.id.history_row_tv_km_info);
                holder.calLayout = FitnessUtils.findView(convertView, R.id.history_row_layout_cal);
                holder.calDescription = FitnessUtils.findView(convertView, R.id.history_row_tv_cal_info);
                holder.mapArrow = FitnessUtils.findView(convertView, R.id.history_row_more);
                LollipopAndAboveRippleView.on(holder.btnShare).setColor(Color.WHITE).create();
                convertView.setTag(holder);
            } else {
                // Recycled row: hides the optional badge, km, calorie and map-arrow parts so
                // values from the row's previous record do not stay on screen.
                holder = (ViewHolder) convertView.getTag();
                holder.badgeLayout.setVisibility(View.GONE);
                holder.kmLayout.setVisibility(View.GONE);
                holder.calLayout.setVisibility(View.GONE);
                holder.mapArrow.setVisibility(View.GONE);
            }


            // Pulls in the cells components from the header view
            final LinearLayout extraLayout = FitnessUtils.findView(header, R.id.history_ll_extra);
            final View dividerMain = FitnessUtils.findView(header, R.id.history_middle_divider_main_layout);
            final View dividerHorizontal = FitnessUtils.findView(header, R.id.history_header_horizontal_divider);
            ImageView ivDuration = FitnessUtils.findView(header, R.id.history_header_duration_icon);
            TextView tvDuration = FitnessUtils.findView(header, R.id.history_header_tv_duration);
            ImageView ivProgress = FitnessUtils.findView(header, R.id.history_header_progress_icon);
            TextView tvProgress = FitnessUtils.findView(header, R.id.history_header_tv_progress);
            TextView actualProgress = FitnessUtils.findView(header, R.id.history_header_actual_progress);
            TextView actualDuration = FitnessUtils.findView(header, R.id.history_header_actual_duration);
            TextView actualDistance = FitnessUtils.findView(header, R.id.history_header_actual_distance);
            TextView actualCalories = FitnessUtils.findView(header, R.id.history_header_actual_calories);





            // Looked up by position in the shared list, so the list must not shrink between
            // notifyDataSetChanged and drawing.
            final HistoryData historyObject = thisAppHistoryArray.get(position);
            WorkoutInfo workoutInfo = historyObject.workOutInfo;


            holder.workoutDate.setText(fullWorkoutDate(historyObject));
            // Populates header items with correct strings
         FitnessClubAppInfo.AppInfoAppType appType = DataManager.sharedInstance().checkAppTypeByWorkoutPlan(historyObject.workoutPlanID);
            // Run rows fill the header with duration and progress labels. They also show distance
            // and calories when the record has health data.
            if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun){
                ivDuration.setImageDrawable(getResources().getDrawable(R.drawable.history_duration_icon));
                ivProgress.setImageDrawable(getResources().getDrawable(R.drawable.history_progress_icon));
                tvDuration.setText("Duration");
                tvProgress.setText("Progress");
                // Shows completed unique workouts over the level's workout count from DataManager,
                // such as 3/12.
                actualProgress.setText(String.valueOf(DataManager.sharedInstance().getNumberOfUniqueHistoryForCurrentLevelInCurrentWorkoutPlan()) + "/" + String.valueOf(DataManager.sharedInstance().getNumberOfWorkoutsForCurrentLevel()));
                // Sums time-based activity values over all records and hands the total to
                // formatTimeFromSeconds.
                actualDuration.setText(DataManager.sharedInstance().formatTimeFromSeconds(calculateTotalDuration()));
                holder.workoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.history_duration_icon_alpha));
                holder.workoutDescription.setText(workoutInfo.workoutDescription);

                // Without health data, the km and calorie parts stay hidden for this row.
                if (historyObject.healthData != null){
                    double distance = displayDistance(historyObject.healthData.distanceRunInKilometers);

                    // Sets the totals in the extra layout
                    if (calculateTotalCalories() > 0 || calculateTotalDistance() >= 0.01){
                        // Shown when all records together have calories that round above zero or
                        // at least 0.01 km. The main divider then gets 0 dp top and 15 dp bottom
                        // margins.
                        extraLayout.setVisibility(View.VISIBLE);
                        dividerHorizontal.setVisibility(View.VISIBLE);
                        changeDividerMargins(dividerMain, 0, 15);
                        actualCalories.setText(String.valueOf(calculateTotalCalories()));
                        actualDistance.setText(String.valueOf(calculateTotalDistance()) + " km");
                    }

                    // Uses the per-record rounded distance, so a run that rounds below 0.01 km
                    // shows no km line.
                    if (displayDistance(historyObject.healthData.distanceRunInKilometers) >= 0.01){
                        holder.kmLayout.setVisibility(View.VISIBLE);
                        holder.kmDescription.setText(distance + " Kilometers");
                    }

                    // Rounds before testing: 0.4 kcal rounds to 0 and is hidden, while 0.6 rounds
                    // to 1 and shows "1 Calories Burned".
                    if (Math.round(historyObject.healthData.kilocaloriesBurnedDuringWorkout) > 0){
                        holder.calLayout.setVisibility(View.VISIBLE);
                        holder.calDescription.setText((int)Math.round(historyObject.healthData.kilocaloriesBurnedDuringWorkout)+ " Calories Burned");
                    }
                }
            }else if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength){
                // Strength rows use counter icons, and the header's duration slot is relabelled
                // with the app name string.
                ivDuration.setImageDrawable(getResources().getDrawable(R.drawable.history_counter_icon));
                ivProgress.setImageDrawable(getResources().getDrawable(R.drawable.history_progress_icon));
                tvDuration.setText(R.string.app_name);
                tvProgress.setText("Progress");
                holder.workoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.history_counter_icon_alpha));

                // Builds the description string
                String workoutType = historyObject.workOutInfo.workoutLevelName;
                actualProgress.setText(String.valueOf(DataManager.sharedInstance().getNumberOfUniqueHistoryForCurrentLevelInCurrentWorkoutPlan()) + "/" + String.valueOf(DataManager.sharedInstance().getNumberOfWorkoutsForCurrentLevel()));

                // Adds up this record's activity values except Rest and Stretching. For example,
                // Push-ups 20, Rest 30 and Squats 15 give 35, shown as "35 " followed by the level
                // name.
                int totalAmount = 0;
                for (ActivityData activityData : historyObject.workOutInfo.activitiesArray){
                    if (!activityData.activityType.equals("Rest") && !activityData.activityType.equals("Stretching")) {
                        totalAmount += activityData.value.intValue();
                    }
                }
                // For strength apps the duration slot shows the same kind of count, summed over
                // every record.
                actualDuration.setText(String.valueOf(calculateTotalWorkouts()));
                holder.workoutDescription.setText(totalAmount + " " + workoutType);
            }


            // The map arrow and the row click both use the same condition, at least two location
            // points and health data with a rounded distance of at least 0.01 km, so the arrow only
            // appears where tapping opens the map. Both need the same test if one is changed.
            holder.mapArrow.setVisibility(historyObject.runLocationPointsArray != null && historyObject.runLocationPointsArray.size() > 1 && historyObject.healthData != null &&
                    (displayDistance(historyObject.healthData.distanceRunInKilometers) >= 0.01) ? View.VISIBLE : View.GONE);

            // Sets or clears the click listener on every bind, so a recycled row never keeps the
            // previous record's map action.
            convertView.setOnClickListener(historyObject.runLocationPointsArray != null && historyObject.runLocationPointsArray.size() > 1 && historyObject.healthData != null &&
                    (displayDistance(historyObject.healthData.distanceRunInKilometers) >= 0.01) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapFragment(historyObject);
                }
            } : null);
            // Handles displaying the badge description
            if (historyObject.workOutInfo.badgeName != null){
                // Only the layout is shown for rows without a badge. Because badgeLayout is hidden
                // on recycle, a badge never carries over.
                holder.badgeLayout.setVisibility(View.VISIBLE);
                holder.badgeDescription.setVisibility(View.VISIBLE);
                holder.badgeDescription.setText("Earned the " + historyObject.workOutInfo.badgeName+ " Badge!");
            }

            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the record by the position captured when this row was bound, then
                    // finds the app info of the app that owns that workout.
                    HistoryData historyData = thisAppHistoryArray.get(position);
                    String ownerAppId = historyData.workOutInfo.ownerAppId;
                    FitnessClubAppInfo appInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(ownerAppId);
                    HistoryShareDialog shareDialog = new HistoryShareDialog(getActivity(), historyData, appInfo);
                    shareDialog.setCanceledOnTouchOutside(true);
                    shareDialog.show();

                }
            });

            // A long press asks for confirmation and returns true, so no normal click follows the
            // long press.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(holder.workoutDate.getText());
                    builder.setMessage("Delete this record?");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The DataManager removal must come first: after the local remove,
                            // get(position) would return the next record instead.
                            DataManager.sharedInstance().removeHistoryData(thisAppHistoryArray.get(position));
                            thisAppHistoryArray.remove(position);
                            // Redraws rows and the progress bar, then refreshes the side menu for
                            // the last level, because totals and progress change.
                            refresh();
                            ((MainActivity)getActivity()).refreshSideMenu(DataManager.sharedInstance().appSettings.lastLevelID);
                            mListener.onUpdateData();


                            // When the last record is gone, the header and footer are hidden and
                            // the no-records text is shown.
                            if (getCount() == 0){
                                header.setVisibility(View.GONE);
                                footer.setVisibility(View.GONE);
                                noRecords.setVisibility(View.VISIBLE);
                                ((MainActivity)getActivity()).refreshSideMenu(DataManager.sharedInstance().appSettings.lastLevelID);
                            }
                            // Hides the extra totals only when both distance and calories add up
                            // to exactly zero, and restores the 15 dp margins on both sides.
                            if (calculateTotalDistance() == 0 && calculateTotalCalories() == 0){
                                extraLayout.setVisibility(View.GONE);
                                dividerHorizontal.setVisibility(View.GONE);
                                changeDividerMargins(dividerMain,15,15);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;
                }
            });

            return convertView;
        }

        /**
         * Replaces the container with the map details for this record, sliding it in from the
         * bottom. The back stack entry lets Back return to the list.
         */
        private void openMapFragment(final HistoryData data){


            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_anim_slide_from_bottom, R.anim.exit_anim_slide_to_top)
                    .replace(R.id.container,MapDetailsFragment.newInstance(data))
                    .addToBackStack(null)
                    .commit();
            // The toolbar slides out of the top and is set INVISIBLE when the animation ends.
            // INVISIBLE keeps its space, and getView makes it visible again later.
            Animation slideUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.abc_slide_out_top);

            final Toolbar toolbar = ((MainActivity)getActivity()).getActionBarToolbar();
            slideUp.setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            });
            toolbar.startAnimation(slideUp);
        }

        /**
         * Sorts newest first by swapping the operands; a record from day 5 comes before one from
         * day 1. Every record needs a non-null completionDate.
         */
        public void sortByDate(){
            Collections.sort(thisAppHistoryArray, new Comparator<HistoryData>() {
                @Override
                public int compare(HistoryData lhs, HistoryData rhs) {
                    Date date1 = lhs.completionDate;
                    Date date2 = rhs.completionDate;
                    return date2.compareTo(date1);
                }
            });
        }

        /**
         * Totals the values of all non-Rest, non-Stretching activities across every record, the
         * same rule used for a single strength row.
         */
        private int calculateTotalWorkouts(){
            int totalAmount = 0;

            for (HistoryData historyObject : thisAppHistoryArray){
                for (ActivityData activityData : historyObject.workOutInfo.activitiesArray){
                    if (!activityData.activityType.equals("Rest") && !activityData.activityType.equals("Stretching")) {
                        totalAmount += activityData.value.intValue();
                    }
                }
            }

            return totalAmount;
        }

        /**
         * Adds only the activities that DataManager reports as time-based, taking each value's int
         * part, across all records.
         */
        private int calculateTotalDuration(){
            int totalDuration = 0;
            for (HistoryData historyObject : thisAppHistoryArray){
                for (ActivityData activityData : historyObject.workOutInfo.activitiesArray){
                    if (DataManager.sharedInstance().isTimeBasedActivity(activityData)) {
                        totalDuration += activityData.value.intValue();
                    }
                }
            }

            return totalDuration;
        }

        /**
         * Rounds one record's kilometres with the GPSManager rule, so rows and thresholds match
         * the map arrow test.
         */
        private double displayDistance(double distance){
            return GPSManager.sharedInstance().roundTotalKilometers(distance);
        }

        /**
         * Sums raw distances of records with health data and rounds once at the end, so the total
         * can differ from the sum of the rounded row values.
         */
        private double calculateTotalDistance(){
           double totalDistance = 0;
            for (HistoryData historyData : thisAppHistoryArray){
               if (historyData.healthData != null){
                   totalDistance += historyData.healthData.distanceRunInKilometers;
               }
            }
            return GPSManager.sharedInstance().roundTotalKilometers(totalDistance);
        }

        /**
         * Sums calories as doubles and rounds once; for example, 120.4 plus 80.3 gives 200.7,
         * returned as 201.
         */
        private int calculateTotalCalories(){
            double totalCalories = 0;
            for (HistoryData historyData : thisAppHistoryArray){
                if (historyData.healthData != null){
                    totalCalories += historyData.healthData.kilocaloriesBurnedDuringWorkout;
                }
            }
            return (int)Math.round(totalCalories);
        }

        /**
         * Builds a title such as "W2/D3 - " followed by the abbreviated month, day and year of the
         * completion date.
         */
        private StringBuilder fullWorkoutDate(HistoryData historyData){
            WorkoutInfo workoutInfo = historyData.workOutInfo;
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM d, yyyy");
            String datePlusYear = simpleDateformat.format(historyData.completionDate);
            StringBuilder fullWorkoutName = new StringBuilder();
            return fullWorkoutName.append("W").append(workoutInfo.weekNumber).append("/").append("D").append(workoutInfo.dayNumber).append(" - ").append(datePlusYear);
        }

        /**
         * Converts the dp values to pixels. The view's layout params must be LinearLayout params,
         * or the cast throws.
         */
        private void changeDividerMargins(View view, int top, int bottom){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
            params.topMargin = FitnessUtils.dpToPix(top);
            params.bottomMargin = FitnessUtils.dpToPix(bottom);
            view.setLayoutParams(params);
        }
    }



    /**
     * Caches one row's child views so that a recycled row skips repeated view lookups.
     */
    public static class ViewHolder {
        LinearLayout mainLayout;
        TextView workoutDate;
        ImageButton btnShare;
        TextView workoutDescription;
        ImageView workoutIcon;
        LinearLayout badgeLayout;
        TextView badgeDescription;
        LinearLayout kmLayout;
        TextView kmDescription;
        LinearLayout calLayout;
        TextView calDescription;
        ImageView mapArrow;

    }
}
