/*
 * Shows the wins recorded for each app as a list, one row per app with a grid of that app's
 * badges. loadData builds fitnessBadges from DataManager's wins dictionary, putting the running
 * app's group first and then the other groups in map iteration order. WinsAdapter renders each
 * AppWins row, and each bind gives the row a new GridAdapter that renders that app's HistoryData
 * items as BadgeViews; tapping a badge opens a BadgeViewDialog. The list is shared by reference
 * with WinsAdapter, so reloads clear and refill it in place and then call notifyDataSetChanged.
 * Data is reloaded only on resumes that follow a pause, because onCreateView has already loaded it
 * for the first resume.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.BadgeView;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.alsavio.fitnessfamily.Views.NoScrollGridView;

import java.util.ArrayList;
import java.util.Map;

public class BadgesFragment extends BaseFragment {

    private ListView mListView;

    private WinsAdapter mAdapter;

    /**
     * Stays true until the first onPause, so the onResume that directly follows onCreateView does
     * not reload data that was just loaded.
     */
    private boolean isFirstOnResume;

    /**
     * The fragment keeps this one list instance and hands it to WinsAdapter by reference; it is
     * only cleared and refilled, never reassigned, so the adapter sees every reload.
     */
    private ArrayList<AppWins> fitnessBadges;

    public BadgesFragment() {
        isFirstOnResume = true;

        fitnessBadges = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_badges, container, false);

        int backcolor = AppearanceManager.sharedInstance().getColorForBlurMenuBGsIsMain(true);
        v.setBackgroundColor(backcolor);

        // Loaded before the adapter is created so the first layout already has its rows; loadData
        // uses getActivity() for icon lookup, which is available at this point.
        loadData();

        // The empty-state text starts hidden; setEmptyView below makes the ListView show it only
        // while the adapter reports zero rows.
        TextView noWinsYet = FitnessUtils.findView(v, R.id.tv_badge_no_wins_yet);
        noWinsYet.setVisibility(View.GONE);

        mListView = FitnessUtils.findView(v, R.id.lv_badge_box_list);
        mAdapter = new WinsAdapter(getActivity(), fitnessBadges);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(noWinsYet);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, including the first, unlike the reload below.
        getActivity().setTitle(getString(R.string.title_wins));

        // On later resumes DataManager reloads first, so loadData reads fresh wins, and then the
        // adapter redraws from the refilled list.
        if (!isFirstOnResume) {
            DataManager.sharedInstance().reloadData();

            loadData();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // From the first pause onwards, every onResume reloads the data.
        isFirstOnResume = false;
    }

    /**
     * Builds one AppWins per bundle that has at least one win, with the running app first.
     * Example: a dictionary {A:[w1], me:[w2,w3], B:[]} yields the rows me, A; B is skipped because
     * its list is empty, and no sorting is applied.
     */
    public void loadData() {
        fitnessBadges.clear();

        Map<String, ArrayList<HistoryData>> historyCollection = DataManager.sharedInstance().getWinsDictionary();

        String myBundleId = FitnessUtils.getBundleId();
        String myAppName = DataManager.sharedInstance().getAppName(myBundleId);

        int myAppIconId = AppearanceManager.sharedInstance().getAppIcon(getActivity(), myBundleId, true, false);

        // When this check fails, the running app's entry stays in the map and is handled by the
        // loop below like any other entry.
        if (historyCollection.containsKey(myBundleId)) {
            ArrayList<HistoryData> myHistoryData = historyCollection.get(myBundleId);
            if (FitnessUtils.isValidArrayListAndHasValue(myHistoryData)) {
                AppWins myBadge = new AppWins(myBundleId, myAppName, myAppIconId, myHistoryData);
                fitnessBadges.add(myBadge);

                // Removed so the loop below does not add it a second time; this changes the map
                // returned by getWinsDictionary only if that map is shared, and an empty group
                // for this app is not removed and is then skipped by the size check.
                historyCollection.remove(myBundleId);
            }
        }

        // Row order after the running app's row follows the iteration order of the map that
        // getWinsDictionary returns.
        for(Map.Entry<String, ArrayList<HistoryData>> entry : historyCollection.entrySet()) {
            String bundleId = entry.getKey();
            String appName = DataManager.sharedInstance().getAppName(bundleId);

            int appIconId = AppearanceManager.sharedInstance().getAppIcon(getActivity(), bundleId, true, false);

            ArrayList<HistoryData> historyDataArray = entry.getValue();

            // An app whose list is empty gets no row, so apps with no wins are not shown.
            if (historyDataArray.size() > 0) {
                AppWins badge = new AppWins(bundleId, appName, appIconId, historyDataArray);
                fitnessBadges.add(badge);
            }
        }
    }

    /**
     * One row per AppWins. It reads appsData live, so changes to the fragment's list appear after
     * notifyDataSetChanged.
     */
    private class WinsAdapter extends BaseAdapter {
        Context mContext;
        ArrayList<AppWins> appsData;

        private WinsAdapter(Context context, ArrayList<AppWins> appsData) {

            this.mContext = context;
            this.appsData = appsData;
        }

        @Override
        public int getCount() {
            return appsData.size();
        }

        @Override
        public AppWins getItem(int position) {
            return appsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; BaseAdapter's default hasStableIds is false, so the ListView
            // does not rely on these ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Views are looked up once per inflated row and reused through the tag. The ripple is
            // attached only at inflation, so a recycled row does not receive it again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.badge_black_square, parent, false);

                holder.appIcon = FitnessUtils.findView(convertView, R.id.iv_box_badge_app_icon);
                holder.appName = FitnessUtils.findView(convertView, R.id.tv_box_badge_app_name);

                holder.clickArea = FitnessUtils.findView(convertView, R.id.layout_box_badge_click);
                holder.rightIcon = FitnessUtils.findView(convertView, R.id.iv_box_badge_right_icon);
                holder.appDownload = FitnessUtils.findView(convertView, R.id.tv_box_badge_change_app);

                holder.gridView = FitnessUtils.findView(convertView, R.id.gv_box_badge_grid);

                LollipopAndAboveRippleView.on(holder.clickArea)
                        .setColor(Color.WHITE)
                        .create();

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows keep their earlier state, so visibility, icon, label and listener are
            // set again for every position. The running app's own row hides its open/download
            // area; INVISIBLE keeps the space that area takes in the layout.
            if (this.getItem(position).bundleID.equalsIgnoreCase(FitnessUtils.getBundleId())) {
                holder.clickArea.setVisibility(View.INVISIBLE);
            } else {
                holder.clickArea.setVisibility(View.VISIBLE);
            }

            // Installation is checked each time a row is bound rather than taken from stored data,
            // so a newly installed app's row shows OPEN APP the next time getView binds it.
            if (FitnessUtils.isAppInstalled(this.getItem(position).getBundleID())) {
                holder.rightIcon.setImageResource(R.drawable.wins_open_app_icon);
                holder.appDownload.setText("OPEN APP");
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataManager.sharedInstance().openApp(getActivity()
                                , WinsAdapter.this.getItem(position).getBundleID()
                        );
                    }
                });
            } else {
                holder.rightIcon.setImageResource(R.drawable.wins_download_app_icon);
                holder.appDownload.setText("DOWNLOAD");
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataManager.sharedInstance()
                                .openGooglePlayOrAmazonForApp(getActivity()
                                        , WinsAdapter.this.getItem(position).getBundleID(), "wins_screen_download_app");
                    }
                });
            }

            holder.appIcon.setImageResource(this.getItem(position).getAppIconId());
            holder.appName.setText(this.getItem(position).getAppName());

            // Each bind creates a new GridAdapter backed directly by that AppWins' list.
            holder.gridView.setAdapter(new GridAdapter(getActivity()
                    , this.getItem(position).getBadgeData()));

            return convertView;
        }

        private class ViewHolder {
            ImageView appIcon;
            TextView appName;

            View clickArea;
            ImageView rightIcon;
            TextView appDownload;

            NoScrollGridView gridView;
        }
    }

    /**
     * Renders one BadgeView per HistoryData of a single app. mContext must be an Activity, because
     * getView casts it to get the layout inflater.
     */
    private class GridAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<HistoryData> appData;

        private GridAdapter(Context context, ArrayList<HistoryData> appData) {

            this.mContext = context;
            this.appData = appData;
        }

        @Override
        public int getCount() {
            return appData.size();
        }

        @Override
        public HistoryData getItem(int position) {
            return appData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            BadgeView badgeView;

            if (null == view) {
                // The root of this layout is cast to BadgeView, so it must be a BadgeView; a
                // recycled view is reused as it is and filled again below.
                badgeView = (BadgeView) ((Activity) mContext).getLayoutInflater().inflate(R.layout.badge_grid_single_item, parent, false);
            } else {
                badgeView = (BadgeView) view;
            }

            badgeView.setVisualContentForWinsDisplay(appData.get(position).workOutInfo, true, AppearanceManager.BadgeSize.BadgeSizeMedium);
            badgeView.setTextSize(13);

            // The owner app is captured when the badge is bound, but its FitnessClubAppInfo is
            // looked up only when the badge is tapped.
            final String ownerAppId = this.getItem(position).workOutInfo.ownerAppId;

            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FitnessClubAppInfo appInfo = DataManager.sharedInstance()
                            .getFitnessClubAppInfoForBundle(ownerAppId);

                    HistoryData historyData = GridAdapter.this.getItem(position);

                    BadgeViewDialog dialog = new BadgeViewDialog(getActivity(), historyData, appInfo);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
            return badgeView;
        }
    }

    /**
     * Data for one row: the bundle ID, display name, icon resource id, and the list of wins taken
     * by reference from the wins dictionary.
     */
    private class AppWins {
        private String bundleID;
        private String appName;
        private int appIconId;
        private ArrayList<HistoryData> badgeData;

        private AppWins(String bundleID, String appName, int appIconId, ArrayList<HistoryData> badgeData) {
            this.bundleID = bundleID;
            this.appName = appName;
            this.appIconId = appIconId;
            this.badgeData = badgeData;
        }

        public String getBundleID() {
            return bundleID;
        }

        public void setBundleID(String bundleID) {
            this.bundleID = bundleID;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public int getAppIconId() {
            return appIconId;
        }

        public void setAppIconId(int appIconId) {
            this.appIconId = appIconId;
        }

        public ArrayList<HistoryData> getBadgeData() {
            return badgeData;
        }

        public void setBadgeData(ArrayList<HistoryData> badgeData) {
            this.badgeData = badgeData;
        }
    }
}
