/*
 * Shows a promo screen for a set of other apps: a ViewPager of large images with a horizontal
 * MoreAppsScrollView strip of icons linked to it. Both adapters hold the same appsList, built from
 * androidApps before either adapter is created. While the fragment is attached, the toolbar is
 * white and shows a logo view tagged 123123, which is found by that tag and removed in
 * onDestroyView. Tapping a page opens the app if it is installed, or its store page if not, then
 * sends message 1 to mHandler. That message leads, one second later, to navigating to the current
 * workout plan's fragment.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.MoreAppsScrollView;

import java.util.ArrayList;

public class MoreAppsFragment extends Fragment implements MoreAppsScrollView.OnItemClickListener, MoreAppsScrollView.OnItemLockedListener{

    /**
     * Each name is used three ways: to check whether the app is installed, to open the app or its
     * store page, and to build the resource names "appswitch_<name>_icon" and "more_apps_<name>".
     * The entry that equals FitnessConsts.kBundleIDSuffix, ignoring case, is skipped.
     */
    String[] androidApps = {"PushupsPro", "RunC25K", "SitupsPro","SquatsPro","RunC210K"};
    private ViewPager mPager;
    private AppsPagerAdapter mAdapter;
    private MoreAppsScrollView mScroller;
    private MoreAppsScrollerAdapter mScrollAdapter;
    ArrayList<ApplicationImage> appsList;

    /**
     * Bound to the thread that constructs the fragment. Only what == 1, sent by
     * AppsPagerAdapter.onImageTap, does anything; every other code falls to the default case and
     * is ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 1:
                    goToMainFragmentAfterDelay();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_apps, container, false);

        // This must run first, because both adapters below take the appsList reference. A page
        // index and a strip index therefore point to the same entry.
        buildMoreAppsList();

        mPager = FitnessUtils.findView(v,R.id.more_app_pager );
        mAdapter= new AppsPagerAdapter(this, appsList,mHandler);
        mPager.setAdapter(mAdapter);

        mScroller = FitnessUtils.findView(v,R.id.more_app_pager_indicator);
        mScrollAdapter = new MoreAppsScrollerAdapter(getActivity() ,appsList);
        mScroller.setOrientation(LinearLayoutManager.HORIZONTAL);
        mScroller.setOnItemClickListener(this);
        // The lock callback keeps mScrollAdapter's locked position in step with the strip.
        mScroller.setOnItemLockedListener(this);
        mScroller.setAdapter(mScrollAdapter);
        mScroller.setViewPager(mPager);

        ((MainActivity) getActivity()).removeAppSwitchIcon();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Here onAttach runs before onCreateView, and after super.onAttach the activity is already
        // available to getActivity().
        setToolBarBG();
        getActivity().setTitle("");
        // The flag is written before the drawer adapter is told its data changed.
        FitnessUtils.writeToPreference("user_already_enter_more_apps", true);

        ((MainActivity) activity).notifyNavigationDrawerAdapterDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes setToolBarBG: it removes the logo and restores the action_bar colour.
        removeToolBarBG();
        ((MainActivity) getActivity()).addAppSwitchIcon();
    }

    private void removeToolBarBG() {
        Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        // The logo is looked up by tag 123123 inside the title's parent. This is the same tag
        // setToolBarBG gave it, so removal needs no stored reference.
        TextView tvActivityTitle = (TextView) toolbar.findViewById(R.id.tv_toolbar_title);
        ((ViewGroup)tvActivityTitle.getParent()).removeView(((ViewGroup) tvActivityTitle.getParent()).findViewWithTag(123123));
        toolbar.setBackgroundResource(R.color.action_bar);
    }

    private void setToolBarBG() {
        Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        TextView tvActivityTitle = (TextView) toolbar.findViewById(R.id.tv_toolbar_title);

        toolbar.setBackground(new ColorDrawable(Color.WHITE));

        ImageView imageView = new ImageView(getActivity());
        // Copying the title's layout params lets the logo, added as a sibling in the same parent,
        // take the title's place in the layout.
        imageView.setLayoutParams(tvActivityTitle.getLayoutParams());
        imageView.setBackgroundResource(R.drawable.fitness22logo_black);
        imageView.setTag(123123);

        ((ViewGroup)tvActivityTitle.getParent()).addView(imageView);
    }


    /**
     * For example, with the five names and a suffix of "SquatsPro", the list holds four entries in
     * array order. A name with no matching drawable still gets an entry, with whatever id
     * getResourceIdFromName returns.
     */
    private void buildMoreAppsList(){
        appsList = new ArrayList<>();
        for (String bundleId:androidApps){
            if (!bundleId.equalsIgnoreCase(FitnessConsts.kBundleIDSuffix) ) {
                ApplicationImage appImage = new ApplicationImage();
                appImage.setIconResourceId(AppearanceManager.sharedInstance().getResourceIdFromName("appswitch_"+bundleId+"_icon"));
                appImage.setImageResourceId(AppearanceManager.sharedInstance().getResourceIdFromName("more_apps_"+bundleId));
                appImage.setName(bundleId);
                appsList.add(appImage);
            }

        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }


    @Override
    public void onItemLocked(View currentView, int position, boolean animated) {
        // Called when the strip settles on an item. It records that position and redraws the whole
        // strip.
        mScrollAdapter.setCurrentLockedPosition(position, animated);
    }

    /**
     * Feeds the icon strip: one more_app_custom_tab_item per entry, showing its iconResourceId.
     */
    public class MoreAppsScrollerAdapter extends RecyclerView.Adapter<MoreAppsScrollerAdapter.ViewHolder> {


        private Context mContext;
        private int currentLockedPosition;
        private ArrayList<ApplicationImage> mList;

        public MoreAppsScrollerAdapter(Context ctx, ArrayList<ApplicationImage> list){
            mContext = ctx;
            mList = list;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.more_app_custom_tab_item, viewGroup ,false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.image.setImageResource(getItem(position).getIconResourceId());
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }


        /**
         * notifyDataSetChanged rebinds every item, not just the old and new locked ones.
         */
        public void setCurrentLockedPosition(int position, boolean animate){
            currentLockedPosition = position;
            notifyDataSetChanged();

        }

        public int getCurrentPosition(){
            return currentLockedPosition;
        }

        public ApplicationImage getItem(int position){
            return mList.get(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView image;

            public ViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.tab_layout_icon);
            }
        }

    }

    /**
     * Static, so it holds only the activity context and the handler, not the fragment. Each page
     * is a bare ImageView, and that view doubles as the page key. This is why isViewFromObject
     * compares by identity and destroyItem casts the key back to a view to remove it.
     */
    private static class AppsPagerAdapter extends PagerAdapter{
        private Context mContext;
        private ArrayList<ApplicationImage> mList;
        private Handler handler;

        public AppsPagerAdapter(MoreAppsFragment f, ArrayList<ApplicationImage> list,Handler handler){
            // Read once at construction. The adapter is built in onCreateView, where the activity
            // is attached.
            mContext = f.getActivity();
            mList = list;
            this.handler = handler;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.i("destroyItem");
            View image = (ImageView )object;
            container.removeView(image);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o ;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i("instantiateItem");
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(mList.get(position).getImageResourceId());
            container.addView(imageView);

            // The page index is stored in the view's tag so the click handler can find its entry
            // without holding a position variable.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageTap((Integer) v.getTag());
                }
            });

            return imageView ;
        }
        /**
         * Uses the entry name as the app identifier. It launches the installed app, or otherwise
         * opens its store listing with the source "more_apps". Either way it then sends message 1,
         * which starts the delayed return to the main fragment.
         */
        private void onImageTap(int position){
            if (FitnessUtils.isAppInstalled(mList.get(position).getName())) {
                DataManager.sharedInstance().openApp(mContext, mList.get(position).getName());
            }else{
                DataManager.sharedInstance().openGooglePlayOrAmazonForApp(mContext, mList.get(position).getName(), "more_apps");
            }
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * One promoted app. imageResourceId is the large pager image, and iconResourceId is the small
     * strip icon, both resolved from its name.
     */
    protected class ApplicationImage{
        private String name;
        private int imageResourceId;
        private int iconResourceId;


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getImageResourceId() {
            return imageResourceId;
        }

        public void setImageResourceId(int imageResourceId) {
            this.imageResourceId = imageResourceId;
        }

        public int getIconResourceId() {
            return iconResourceId;
        }

        public void setIconResourceId(int iconResourceId) {
            this.iconResourceId = iconResourceId;
        }
    }

    /**
     * Posts a second, 1000 ms delay on a new main-thread Handler before navigating, so the store
     * or app launch started by the tap gets time to take over first. Nothing is done if the
     * fragment has left by then (a second tap, or another screen chosen within the second).
     */
    private void goToMainFragmentAfterDelay(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    ((MainActivity)getActivity()).navigateToFragmentWithDrawerAnimation(DataManager.sharedInstance().currentWorkoutPlan.workoutPlanName);
            }
        }, 1000);
    }

}
