/*
 * Shows every app's workout history in one list, newest first. loadData flattens DataManager's
 * per-app history map into allAppsHistory, and the adapter is built over that same list object, so
 * reloading and sorting it in place changes what the rows show. Each row call also rewrites the
 * header's workout count and calorie total from that list. Rows with at least two location points
 * and a recorded distance open a map screen. onCreateView must run before refreshData, because
 * refreshData uses the adapter created there.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimationListener;
import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HistoryFragmentTotalFitness#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragmentTotalFitness extends Fragment {

    public View header;
    public ListView totalHistoryListView;
    LinearLayout noRecords;
    TextView noRecords_seeApps;
    TotalHistoryScrollerAdapter mAdapter;

    /**
     * Shared with the adapter by reference; loadData clears and refills it rather than replacing
     * it, so the adapter keeps seeing the current data.
     */
    ArrayList<HistoryData> allAppsHistory = new ArrayList<>();

    public static HistoryFragmentTotalFitness newInstance() {
        HistoryFragmentTotalFitness fragment = new HistoryFragmentTotalFitness();
        return fragment;
    }
    public HistoryFragmentTotalFitness() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_fragment_total_fitness, container, false);

        // Loading comes before the header decision below, which depends on whether any history
        // exists.
        loadData();

        // Inflated with no parent; its total TextViews are later looked up through the activity in
        // getView, once the list has attached the header.
        header = getActivity().getLayoutInflater().inflate(R.layout.history_total_fitness_header,null);

        totalHistoryListView = FitnessUtils.findView(v, R.id.lv_history_total_fitness);
        noRecords = FitnessUtils.findView(v, R.id.history_total_no_records);
        // Starts hidden; once setEmptyView is called, the ListView switches it to visible whenever
        // the adapter reports zero rows.
        noRecords.setVisibility(View.GONE);

        noRecords_seeApps = FitnessUtils.findView(v, R.id.history_total_open_app_switch);
        noRecords_seeApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openAppSwitchDrawer();
            }
        });

        // The header is added only if history existed when the view was built; refreshData never
        // adds it later.
        if (allAppsHistory.size() != 0) {
            totalHistoryListView.addHeaderView(header, null, false);
        }
        mAdapter = new TotalHistoryScrollerAdapter(this, allAppsHistory);
        totalHistoryListView.setAdapter(mAdapter);

        totalHistoryListView.setEmptyView(noRecords);

        // Sorts the shared list in place, so the adapter's rows follow the new order.
        mAdapter.sortByDate();

        return v;
    }

    /**
     * Reloads the shared list, then re-sorts it newest first.
     */
    public void refreshData(){
        loadData();
        mAdapter.notifyDataSetChanged();
        mAdapter.sortByDate();
    }

    /**
     * Entries from all apps are appended in map iteration order and skip empty per-app lists; date
     * order is imposed afterwards by sortByDate.
     */
    public void loadData() {

        allAppsHistory.clear();

        // Collect the history entries of all apps into a single list
        final Map<String, ArrayList<HistoryData>> historyDataMap = DataManager.sharedInstance().getHistoryDictionaryFromSharedData();
        for (Map.Entry<String, ArrayList<HistoryData>> entry : historyDataMap.entrySet()) {
            ArrayList<HistoryData> appHistory = entry.getValue();
            if (appHistory.size() > 0) {
                for (HistoryData data : appHistory) {
                    allAppsHistory.add(data);
                }
            }
        }
    }


    /**
     * =======================================================================================================
     * ---------------------   ADAPTER FOR LISTVIEW
     * =======================================================================================================
     */
    private class TotalHistoryScrollerAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<HistoryData> appHistoryArray = new ArrayList<>();

        public TotalHistoryScrollerAdapter(HistoryFragmentTotalFitness historyFragmentTotalFitness, ArrayList<HistoryData> allAppsHistory) {
            mContext = historyFragmentTotalFitness.getActivity();
            this.appHistoryArray = allAppsHistory;
        }

        @Override
        public int getCount() {
            return appHistoryArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, not the HistoryData; getItemId
            // below returns 0 for every row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View targetView;
            final ViewHolder viewHolder;

            // New rows cache their child views in the tag. Recycled rows first hide the optional
            // km, calorie, badge and map sections so that nothing from the previous row's data
            // shows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                targetView = LayoutInflater.from(mContext).inflate(R.layout.row_history_total_fitness, parent, false);
                viewHolder.appIcon = FitnessUtils.findView(targetView, R.id.history_row_total_app_icon);
                viewHolder.mainLayout = FitnessUtils.findView(targetView, R.id.history_row_total_layout_main);
                viewHolder.workoutDate = FitnessUtils.findView(targetView, R.id.history_row_total_tv_workout_date);
                viewHolder.workoutDescription = FitnessUtils.findView(targetView, R.id.history_row_total_tv_workout_info);
                viewHolder.workoutIcon = FitnessUtils.findView(targetView, R.id.history_row_total_iv_workout_icon);
                viewHolder.badgeLayout = FitnessUtils.findView(targetView, R.id.history_row_total_layout);
                viewHolder.badgeDescription = FitnessUtils.findView(targetView, R.id.history_row_total_tv_badge_info);
                viewHolder.kmLayout = FitnessUtils.findView(targetView, R.id.history_row_total_layout_km);
                viewHolder.kmDescription = FitnessUtils.findView(targetView, R.id.history_row_total_tv_km_info);
                viewHolder.calLayout = FitnessUtils.findView(targetView, R.id.history_row_total_layout_cal);
                viewHolder.calDescription = FitnessUtils.findView(targetView, R.id.history_row_total_tv_cal_info);
                viewHolder.mapArrow = FitnessUtils.findView(targetView, R.id.history_total_row_more);

                targetView.setTag(viewHolder);
            } else {
                targetView = convertView;
                viewHolder = (ViewHolder) targetView.getTag();
                viewHolder.badgeLayout.setVisibility(View.GONE);
                viewHolder.kmLayout.setVisibility(View.GONE);
                viewHolder.calLayout.setVisibility(View.GONE);
                viewHolder.mapArrow.setVisibility(View.GONE);
            }

            // Header totals are recomputed from the whole list on every row bind, not just once.
            final TextView actualWorkouts = FitnessUtils.findView(getActivity(), R.id.history_total_header_actual_duration);
            final TextView actualCalories = FitnessUtils.findView(getActivity(), R.id.history_total_header_actual_calories);

            actualWorkouts.setText(String.valueOf(calculateTotalWorkouts()));
            actualCalories.setText(String.valueOf(calculateTotalCalories()));

            final HistoryData historyObject = appHistoryArray.get(position);
            final WorkoutInfo workoutInfo = historyObject.workOutInfo;

            viewHolder.workoutDate.setText(fullWorkoutDate(historyObject));

            // The row layout depends on the app type of the entry's workout plan: run entries show
            // duration text plus distance and calories, and strength entries show a repetition
            // total.
            final FitnessClubAppInfo.AppInfoAppType appType = DataManager.sharedInstance().checkAppTypeByWorkoutPlan(historyObject.workoutPlanID);

            if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun) {

                viewHolder.workoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.history_duration_icon_alpha));
                viewHolder.workoutDescription.setText(workoutInfo.workoutDescription);

                if (historyObject.healthData != null) {
                    // Distance is rounded by GPSManager before the check, so the km line appears
                    // only when the rounded value is at least 0.01.
                    if (displayDistance(historyObject.healthData.distanceRunInKilometers) >= 0.01) {
                        viewHolder.kmLayout.setVisibility(View.VISIBLE);
                        viewHolder.kmDescription.setText(displayDistance(historyObject.healthData.distanceRunInKilometers) + " Kilometers");
                    }
                    // Calories show only if they round to at least 1; for example 0.4 rounds to 0
                    // and is hidden, while 0.5 rounds to 1 and is shown.
                    if (Math.round(historyObject.healthData.kilocaloriesBurnedDuringWorkout) > 0) {
                        viewHolder.calLayout.setVisibility(View.VISIBLE);
                        viewHolder.calDescription.setText(String.valueOf((int) Math.round(historyObject.healthData.kilocaloriesBurnedDuringWorkout)) + " Calories Burned");
                    }
                }

            } else if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength) {

                viewHolder.workoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.history_counter_icon_alpha));

                final String workoutType = historyObject.workOutInfo.workoutLevelName;

                int totalAmount = 0;
                // Sums the values of all activities except "Rest" and "Stretching". For example,
                // 10 and 15 of the exercise plus a Rest of 60 gives "25" followed by the level
                // name.
                for (ActivityData activityData : historyObject.workOutInfo.activitiesArray) {
                    if (!activityData.activityType.equals("Rest") && !activityData.activityType.equals("Stretching")) {
                        totalAmount += activityData.value.intValue();
                    }
                }

                viewHolder.workoutDescription.setText(totalAmount + " " + workoutType);
            }

            // The map is offered only with at least two location points and health data with a
            // distance of 0.01 km or more.
            viewHolder.mapArrow.setVisibility((historyObject.runLocationPointsArray == null || historyObject.runLocationPointsArray.size() <= 1 || historyObject.healthData == null || (displayDistance(historyObject.healthData.distanceRunInKilometers) < 0.01)) ? View.GONE : View.VISIBLE);

            // Uses the same condition as the map arrow. A null listener clears any click handler
            // left on a recycled row.
            targetView.setOnClickListener((historyObject.runLocationPointsArray == null || historyObject.runLocationPointsArray.size() <= 1 || historyObject.healthData == null || (displayDistance(historyObject.healthData.distanceRunInKilometers) < 0.01)) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapFragment(historyObject);
                }
            });

            viewHolder.appIcon.setImageResource(AppearanceManager.sharedInstance().getAppIcon(getActivity(), historyObject.workOutInfo.ownerAppId, true, false));

            // The badge line appears only when a badge name is set. The layout was hidden for
            // recycled rows above.
            if (historyObject.workOutInfo.badgeName != null) {
                viewHolder.badgeLayout.setVisibility(View.VISIBLE);
                viewHolder.badgeDescription.setVisibility(View.VISIBLE);
                viewHolder.badgeDescription.setText("Earned the " + historyObject.workOutInfo.badgeName + " Badge!");
            }

            return targetView;
        }

        /**
         * Replaces the main container with the map detail screen on the back stack, then slides
         * the toolbar out and marks it INVISIBLE when the animation ends.
         */
        private void openMapFragment(HistoryData historyObject) {

            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_anim_slide_from_bottom, R.anim.exit_anim_slide_to_top)
                    .replace(R.id.container, MapDetailsFragment.newInstance(historyObject))
                    .addToBackStack(null)
                    .commit();

            Animation slideUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.abc_slide_out_top);

            final Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();

            slideUp.setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            });
            toolbar.startAnimation(slideUp);
        }

        public void sortByDate() {
            // Compares rhs with lhs to reverse the natural Date order; for example, an entry
            // completed later sorts above an earlier one. Every completionDate must be non-null,
            // or compareTo throws.
            Collections.sort(appHistoryArray, new Comparator<HistoryData>() { // newest to oldest
                @Override
                public int compare(HistoryData lhs, HistoryData rhs) {
                    Date lhsSortingDate = lhs.completionDate;
                    Date rhsSortingDate = rhs.completionDate;

                    return rhsSortingDate.compareTo(lhsSortingDate);
                }
            });
        }

        private int calculateTotalWorkouts() {
            return appHistoryArray.size();
        }

        /**
         * Adds raw kilocalories and rounds only the total. For example, 100.4 + 200.4 = 300.8
         * gives 301, where rounding each entry first would give 300.
         */
        private int calculateTotalCalories() {
            double totalCal = 0.0;

            for (HistoryData historyData : appHistoryArray) {
                if (historyData.healthData != null)
                    totalCal += historyData.healthData.kilocaloriesBurnedDuringWorkout;
            }

            return (int) Math.round(totalCal);
        }

        private double displayDistance(double val) {
            return GPSManager.sharedInstance().roundTotalKilometers(val);
        }

        /**
         * Builds "W<week>/D<day> - " followed by the completion date in "MMM d, yyyy" form,
         * formatted in the device's default locale.
         */
        private StringBuilder fullWorkoutDate(HistoryData historyObject) {
            WorkoutInfo workoutInfo = historyObject.workOutInfo;

            DateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
            String result = formatter.format(historyObject.completionDate);

            StringBuilder builder = new StringBuilder();
            builder.append("W").append(workoutInfo.weekNumber).append("/").append("D").append(workoutInfo.dayNumber).append(" - ").append(result);

            return builder;
        }
    }

    /**
     * Holds one row's child views so recycled rows skip repeated view lookups.
     */
    public static class ViewHolder {
        TextView workoutDate;
        TextView workoutDescription;
        TextView badgeDescription;
        TextView kmDescription;
        TextView calDescription;
        LinearLayout badgeLayout;
        LinearLayout kmLayout;
        LinearLayout mainLayout;
        LinearLayout calLayout;
        ImageView workoutIcon;
        ImageView appIcon;
        ImageView mapArrow;
    }
}
