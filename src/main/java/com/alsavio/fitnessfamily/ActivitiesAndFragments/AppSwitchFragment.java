package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Shows installed family apps other than this one, sorted by name, followed by the apps listed for
 * the switcher that are not installed; a tap opens the app or its store page.
 */
public class AppSwitchFragment extends Fragment {

    private AppSwitchListAdapter mAdapter;
    
    private ListView mListView;

    /**
     * True until the first onPause; the first onResume comes right after onCreateView has already
     * loaded the list, so only later resumes reload it.
     */
    private boolean isFirstOnResume;
    
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced; a new list would leave the adapter showing stale rows.
     */
    private ArrayList<FitnessClubAppInfo> mArrayList ;


    public AppSwitchFragment() {
        isFirstOnResume = true;

        mArrayList = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_app_switch, container, false);

        v.setBackground(AppearanceManager.sharedInstance().getAppSwitchBGImage());
        loadAppSwitchInfo();

        mListView = FitnessUtils.findView(v, R.id.app_switcher_list);
        mAdapter = new AppSwitchListAdapter(this, mArrayList);
        mListView.setAdapter(mAdapter);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        
        if (!isFirstOnResume) {
            // Install state can change while the user is away, for example after a trip to the
            // store, so the app infos are reloaded before the list is rebuilt.
            DataManager.sharedInstance().loadFitnessClubAppInfos();

            loadAppSwitchInfo();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isFirstOnResume = false;
    }



    private void loadAppSwitchInfo() {

        // Cleared first so repeated calls from onResume do not append duplicate rows.
        mArrayList.clear();

        ArrayList<FitnessClubAppInfo> installedApps = new ArrayList<>();
        ArrayList<FitnessClubAppInfo> fitnessApps = DataManager.sharedInstance().fitnessClubAppInfos;
        ArrayList<FitnessClubAppInfo> pListFitnessApps = DataManager.sharedInstance().getAppSwitchApps();

        for (FitnessClubAppInfo info : fitnessApps) {
            // The running app is left out, so a tap never targets the app the user is already in.
            if (info.isInstalled && !info.bundleID.equals(FitnessUtils.getBundleId())) {
                installedApps.add(info);
            }
        }

        // remove already installed from pList
        for (Iterator<FitnessClubAppInfo> iterator = pListFitnessApps.iterator(); iterator.hasNext(); ) {
            // Entries for installed apps are dropped here because any installed app already comes
            // through the first loop; this also changes the list returned by getAppSwitchApps in
            // place.
            FitnessClubAppInfo info = iterator.next();
            if (info.isInstalled) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }


        // sort installedApps alphabetically
        Collections.sort(installedApps, new Comparator<FitnessClubAppInfo>() {
            public int compare(FitnessClubAppInfo lhs, FitnessClubAppInfo rhs) {
                String appName1 = lhs.appName;
                String appName2 = rhs.appName;

                // Case-insensitive, so for example "abc" and "Bcd" order as "abc", "Bcd"; a null
                // appName would throw here.
                return appName1.compareToIgnoreCase(appName2);
            }
        });

        // Installed apps come first, then the not-installed ones in their original order.
        mArrayList.addAll(installedApps);
        mArrayList.addAll(pListFitnessApps);


    }


    public static class ViewHolder {

        ImageView appIcon;
        TextView appName;
        RadioButton appInstalled;

    }

    private class AppSwitchListAdapter extends BaseAdapter {

        private ArrayList<FitnessClubAppInfo> mAppInfoList;

        private Context mContext;

        /**
         *
         * @param fragment AppSwitchFragment
         */
        public AppSwitchListAdapter(AppSwitchFragment fragment, ArrayList<FitnessClubAppInfo> appInfos) {
            this.mAppInfoList = appInfos;
            // Taken at construction, so the adapter must be built after the fragment is attached;
            // before that getActivity() returns null.
            this.mContext = fragment.getActivity();
        }

        /**
         * How many items are in the data set represented by this Adapter.
         */
        @Override
        public int getCount() {
            return mAppInfoList.size();
        }

        /**
         * Get the data item associated with the specified position in the data set.
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         */
        @Override
        public FitnessClubAppInfo getItem(int position) {
            return mAppInfoList.get(position);
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         *
         * @param position The position of the item within the adapter's data set of the item whose view
         *        we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *        is cast non-null and of an appropriate type before using. If it is not possible to convert
         *        this view to display the correct data, this method can create a new view.
         * @param parent The parent that this view will eventually be attached to
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_app_switch, parent, false);
                holder.appIcon = FitnessUtils.findView(convertView, R.id.app_switcher_row_app_icon);
                holder.appName = FitnessUtils.findView(convertView, R.id.app_switcher_row_app_name);
                holder.appInstalled = FitnessUtils.findView(convertView, R.id.app_switcher_row_app_installed);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.appName.setText(getItem(position).appName.toUpperCase());
            holder.appIcon.setImageResource(AppearanceManager.sharedInstance().getAppIcon(mContext, getItem(position).bundleID, false, true));
            // Non-clickable so a tap reaches the row listener instead of toggling the button; the
            // check state only mirrors isInstalled.
            holder.appInstalled.setClickable(false);
            holder.appInstalled.setChecked(getItem(position).isInstalled);

            // Set on every bind because recycled rows would otherwise keep the listener for the
            // position they showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItem(position).isInstalled)
                        DataManager.sharedInstance().openApp(mContext, getItem(position).bundleID);
                    else
                        DataManager.sharedInstance().openGooglePlayOrAmazonForApp(mContext,
                                getItem(position).bundleID, "app_switch");
                }
            });

            return convertView;
        }
    }

}
