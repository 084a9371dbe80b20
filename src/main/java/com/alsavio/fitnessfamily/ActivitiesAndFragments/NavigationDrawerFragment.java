/*
 * Side navigation drawer that lists the app's main sections, swaps the matching screen fragment
 * into the activity's container and tells registered listeners about each selection. List taps and
 * three footer buttons all go through selectItem, which records the position, notifies callbacks,
 * checks the row, commits the fragment and then closes the drawer after a delay. The hosting
 * activity must call setUp once the view exists, because it supplies the DrawerLayout and toggle
 * that later calls depend on. Programmatic navigation either switches at once or stores a target
 * and locks the drawer open until doManualNavigation finishes it.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which the selected position survives recreation; written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Created lazily on the first registration, so it stays null while nobody listens; notifyAll
     * and removeDrawerCallback check for that.
     */
    private ArrayList<NavigationDrawerCallbacks> mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private ProgressBar mProgressBar;
    private NavigationDrawerArrayListAdapter mAdapter;
    /**
     * Position waiting for doManualNavigation, or -1 when no programmatic navigation is pending.
     */
    private int programmaticallyNavigationPosition;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists, so its row titles are fixed from
        // DataManager state at this moment.
        mAdapter = new NavigationDrawerArrayListAdapter(getActivity(), this);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        programmaticallyNavigationPosition = -1;
        // Runs before onCreateView, so the list view is still null here; this commits the first
        // screen (position 0, or the restored one) as soon as the fragment is created.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        v.setBackground(AppearanceManager.sharedInstance().getSideMenuBGImage());
        v.findViewById(R.id.drawer_item_facebook).setOnClickListener(this);
        v.findViewById(R.id.drawer_item_settings).setOnClickListener(this);
        v.findViewById(R.id.drawer_item_help).setOnClickListener(this);

        LollipopAndAboveRippleView.on(v.findViewById(R.id.drawer_item_facebook)).create();
        LollipopAndAboveRippleView.on(v.findViewById(R.id.drawer_item_settings)).create();
        LollipopAndAboveRippleView.on(v.findViewById(R.id.drawer_item_help)).create();

        mProgressBar = FitnessUtils.findView(v, R.id.pb_drawer_progress_bar);

        mDrawerListView = FitnessUtils.findView(v, R.id.lv_navigation_drawer_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // Rows 3 and 4 open the training-plans web page and the profile, and both are
                // refused offline.
                if ((position == 3 || position == 4)
                        && !FitnessUtils.isNetworkAvailable()) {
                    FitnessUtils.showNoInternetAlert(getActivity());
                    // Re-checks the previous row so the highlight does not stay on the tapped row
                    // that was refused.
                    mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
                    return;
                }
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(mAdapter);
        // Restores the highlight for a position chosen in onCreate, before this list existed.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return v;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId,
                      DrawerLayout drawerLayout,
                      ActionBarDrawerToggle drawerToggle) {
        mDrawerToggle = drawerToggle;
        // Looks the container up in the activity, so this must run after the activity's layout is
        // set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Posting defers syncState until after the DrawerLayout has laid out and restored its open
        // or closed state, so the toggle icon matches it.
        mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(drawerToggle);
        // Dereferences mProgressBar, so setUp has to be called after onCreateView.
        reloadProgressBar(DataManager.sharedInstance().appSettings.currentLevelID);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        // Listeners are told before the fragment is swapped, and they receive every position,
        // including 6 and 7 from the footer buttons.
        notifyAll(position);

        // Null while selectItem is called from onCreate, before the view is inflated.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        commitFragmentByPosition(position);

        // close the drawer after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mDrawerLayout != null) {
                    // The delay lets the new fragment commit before the drawer slides shut; the
                    // null check covers selections made before setUp.
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        }, 350);
    }

    private void commitFragmentByPosition(int position) {
        // Replace removes whatever fragment sat in the container, and the position string becomes
        // the tag, for example "2" for history.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, getFragmentInstanceForSelection(position), String.valueOf(position))
                .commit();
    }

    public void addDrawerCallback(NavigationDrawerCallbacks callback) {
        if (mCallbacks == null) {
            mCallbacks = new ArrayList<>();
        }
        // Duplicate registrations are ignored, so a listener is called once per selection.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeDrawerCallback(NavigationDrawerCallbacks callback) {
        if (mCallbacks != null) {
            mCallbacks.remove(callback);
        }
    }

    private void notifyAll(int position) {
        if (mCallbacks != null) {
            for (NavigationDrawerCallbacks callback : mCallbacks) {
                callback.onNavigationDrawerItemSelected(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having set mDrawerToggle; called before that, this throws.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // The global menu is only shown while the drawer is open, so the host screen's own menu is
        // left alone otherwise.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/hamburger item first; only if it declines does normal
        // handling run.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void notifyListDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a position to its screen through sectionNumber + 1, so position 0 gives MainFragment
     * and position 7 the help web view; any position outside 0–7 yields null. Positions 0–5 match
     * the adapter rows, and 6 and 7 are reachable only from the footer buttons.
     */
    private Fragment getFragmentInstanceForSelection(int sectionNumber) {
        Fragment fragment;
        switch (sectionNumber + 1) {
            case 1:
                fragment = new MainFragment();
                break;

            case 2:
                fragment = new BadgesFragment();
                break;

            case 3:
                fragment = new HistoryFragment();
                break;

            case 4:
                fragment = WebViewFragment.newInstance(2);
                break;

            case 5:
                fragment = new ProfileFragment();
                break;

            case 6:
                fragment = new MoreAppsFragment();
                break;

            case 7:
                fragment = new SettingsFragment();
                break;

            case 8:
                fragment = WebViewFragment.newInstance(1);
                break;

            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    private void showGlobalContextActionBar() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_item_facebook:
                joinFitnessCommunity();
                break;

            case R.id.drawer_item_settings:
                // Settings has no list row; position 6 is past the six adapter rows, so
                // setItemChecked on it highlights nothing.
                selectItem(6);
                break;

            case R.id.drawer_item_help:
                if (!FitnessUtils.isNetworkAvailable()) {
                    FitnessUtils.showNoInternetAlert(getActivity());
                } else {
                    selectItem(7);
                }
                break;
        }
    }

    // region join FB community

    private void joinFitnessCommunity() {
        if (!FitnessUtils.isNetworkAvailable()) {
            FitnessUtils.showNoInternetAlert(getActivity());
        } else {
            Intent facebookIntent;
            // getPackageInfo throws when the native app is not installed, which sends the flow to
            // the web URL in the catch block.
            try {
                getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                String uri = getUriForJoinFBCommunity(true);
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            } catch (Exception e) {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUriForJoinFBCommunity(false)));
            }
            startActivity(facebookIntent);
        }
    }

    /**
     * Builds either an app deep link from the configured app ID or a web URL from the configured
     * page suffix, using a built-in fallback for whichever value is empty.
     */
    private String getUriForJoinFBCommunity(boolean forApp) {
        String URL_FOR_FACEBOOK_APP = "fb://";
        final String URL_FOR_FACEBOOK_SITE = "https://www.facebook.com/";

        if (forApp) {
            String fbID = ConfigurationFetcher.getInstance().getFacebookAppPageData().appID;
            if (TextUtils.isEmpty(fbID)) {
                fbID = "page/100000000000000";
            }
            return URL_FOR_FACEBOOK_APP + fbID;
        }
        String fbPageSuffix = ConfigurationFetcher.getInstance().getFacebookAppPageData().webPageSuffix;
        if (TextUtils.isEmpty(fbPageSuffix)) {
            fbPageSuffix = "Example.Page";
        }
        return URL_FOR_FACEBOOK_SITE + fbPageSuffix;
    }

    // endregion

    public void refresh(int currentLevelID) {
        mAdapter.notifyDataSetChanged();
        reloadProgressBar(currentLevelID);
    }

    /**
     * The bar value comes from DataManager.reloadProgress; the level ID argument is not read here.
     */
    private void reloadProgressBar(int currentLevelID) {
        mProgressBar.setProgress(DataManager.sharedInstance().reloadProgress());
    }

    private boolean isPositionInRange(int position) {
        // Guards against -1 from getPositionByName and against any index past the last row.
        return mAdapter.getCount() > position && position >= 0;
    }

    public void navigateWithoutClickTo(String fragmentName) {
        navigateWithoutClickTo(fragmentName, true);
    }

    /**
     * With animated set, nothing is selected yet: the target is stored and the drawer is locked
     * open on the left, and doManualNavigation later performs the switch. Without it, the switch
     * happens immediately.
     */
    public void navigateWithoutClickTo(String fragmentName, boolean animated) {
        int position = mAdapter.getPositionByName(fragmentName);
        if (isPositionInRange(position)) {
            if (animated) {
                programmaticallyNavigationPosition = position;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
            } else {
                selectItem(position);
            }
        }
    }

    /**
     * Does nothing unless a target was stored by navigateWithoutClickTo. It clears the -1 sentinel
     * and unlocks the drawer so the user can use it normally again.
     */
    void doManualNavigation() {
        if (programmaticallyNavigationPosition != -1) {
            selectItem(programmaticallyNavigationPosition);
            programmaticallyNavigationPosition = -1;

            mDrawerLayout.setOnTouchListener(null);

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public int getCurrentSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    /**
     * Listener registered with addDrawerCallback; it receives the raw position passed to
     * selectItem.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Six rows: the current plan name in upper case, then wins, history, training plans, profile
     * and more apps. Their order must match the positions used by getFragmentInstanceForSelection
     * and the network check in onCreateView.
     */
    private static class NavigationDrawerArrayListAdapter extends BaseAdapter {
        private String[] mList;
        private Context mContext;
        private Fragment mFragment;

        public NavigationDrawerArrayListAdapter(Context ctx, Fragment fragment) {
            mContext = ctx;
            mFragment = fragment;
            mList = new String[]{
                    DataManager.sharedInstance().currentWorkoutPlan.workoutPlanName.toUpperCase(),
                    mFragment.getString(R.string.title_wins),
                    mFragment.getString(R.string.title_history),
                    mFragment.getString(R.string.title_training_plans),
                    mFragment.getString(R.string.title_profile),
                    mFragment.getString(R.string.title_more_apps)};
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            NavigationDrawerFragment.ViewHolder holder;

            // Standard view recycling: a new row is inflated once, and its child views are cached
            // in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new NavigationDrawerFragment.ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_drawer_table, parent, false);
                holder.icon = FitnessUtils.findView(convertView, R.id.im_rowDrawerTable_Icon);
                holder.text = FitnessUtils.findView(convertView, R.id.tv_rowDrawerTable_text);
                convertView.setTag(holder);
            } else {
                holder = (NavigationDrawerFragment.ViewHolder) convertView.getTag();
            }

            // Only the wins row gets a counter appended; mList itself keeps the plain title, so
            // name lookups still match.
            holder.text.setText(getRowTitle(mList[position]));
            // the first row always uses the home icon
            String iconName = (position == 0 ? "home" : mList[position]);

            // Strips a " FREE" suffix so that free and paid plan names resolve to the same icon,
            // for example "History" becomes menu_history_icon.
            holder.icon.setImageResource(getDrawableResourceByName(iconName.replace(" FREE", "")));

            // The more-apps row stays white until the shared preference records that the user has
            // opened that section.
            if (mContext.getString(R.string.title_more_apps).equalsIgnoreCase(mList[position]) && !FitnessUtils.getSharedPreferences().getBoolean("user_already_enter_more_apps", false)) {
                holder.text.setTextColor(Color.WHITE);
            } else {
                holder.text.setTextColor(mContext.getResources().getColorStateList(R.color.drawer_cell_text));
            }

            return convertView;
        }

        /**
         * Lower-cases the name, removes spaces and wraps it as menu_<name>_icon; getIdentifier
         * returns 0 when no such drawable exists.
         */
        private int getDrawableResourceByName(String rowName) {
            return mContext.getResources().getIdentifier(String.format("%s%s%s", "menu_", rowName.toLowerCase().replace(" ", ""), "_icon"), "drawable", mContext.getPackageName());
        }

        private String getRowTitle(String rowTitle) {
            if (rowTitle.equalsIgnoreCase(mFragment.getString(R.string.title_wins))) {
                return rowTitle + getWinsCount();
            }
            return rowTitle;
        }

        /**
         * Returns " - wins/badges". Badges are counted for every level from the current level
         * upward, plus every level from the lowest level of any win below the current level.
         * Example: four levels with 3, 2, 4 and 1 badges, current level 2, and one win at level 1;
         * the map then holds levels 1, 2 and 3, and 5 wins give " - 5/7".
         */
        private String getWinsCount() {
            ArrayList<HistoryData> winsArray = DataManager.sharedInstance().getWinsDictionary().get(FitnessConsts.kBundleIDSuffix);
            int winsCount = winsArray.size();
            int numberOfLevels = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.size();
            int sumTotalBadges = 0;

            // calculating total badges count.
            ArrayList<Integer> numberOfBadgesInLevelsArray = new ArrayList<>();
            // Keyed by level index, so a level added by several wins, or by both loops, is counted
            // once.
            Map<Integer, Integer> levelsWithWinsBadges = new HashMap<>();
            for (int i = 0; i < numberOfLevels; ++i) {

                LevelData levelData = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(i);
                numberOfBadgesInLevelsArray.add(DataManager.sharedInstance().getNumberOfBadgesInLevel(levelData.levelID.intValue()));
                // Compares the loop index with the current level ID, so indices and level IDs are
                // treated as the same numbering.
                if (i >= DataManager.sharedInstance().appSettings.currentLevelID.intValue()) {
                    levelsWithWinsBadges.put(i, numberOfBadgesInLevelsArray.get(i));
                }
            }

            for (HistoryData currentHistory : winsArray) {
                Number workoutLevelID = currentHistory.workOutInfo.workoutLevelID;
                if (workoutLevelID.intValue() < DataManager.sharedInstance().appSettings.currentLevelID.intValue()) {
                    for (int i = workoutLevelID.intValue(); i < numberOfLevels; ++i) {
                        levelsWithWinsBadges.put(i, numberOfBadgesInLevelsArray.get(i));
                    }
                }
            }

            for (int levelIndex : levelsWithWinsBadges.keySet()) {
                Number badgesInLevel = levelsWithWinsBadges.get(levelIndex);
                sumTotalBadges += badgesInLevel.intValue();
            }

            return String.format(" - %s/%s", winsCount, sumTotalBadges);
        }

        /**
         * Case-insensitive match against the plain row titles, so the first row matches only the
         * upper-cased plan name; returns -1 when nothing matches.
         */
        public int getPositionByName(String name) {
            for (int i = 0; i < mList.length; ++i) {
                if (name.equalsIgnoreCase(mList[i])) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Per-row cache of the icon and title views, attached to each recycled row as its tag.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
