/*
 * Hosts the app's main screen. It has a toolbar, a content container, a left navigation drawer and
 * a right app-switch drawer, all over a scrolling background image with a live blur layer.
 * onCreate registers the activity in DataManager and enables the FileEventsReceiver component,
 * which onDestroy disables again. It then builds the toolbar, the drawer toggle and the navigation
 * fragment in that order, since each step uses the one before. The toggle's callbacks set the blur
 * alpha while a drawer slides and lock the other drawer, so only one is open at a time. After
 * recreation, restoreAppUI waits for layout and puts the toolbar, content and blur back into the
 * state a saved flag describes.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.LiveBlurHandler;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Observers.FileEventsReceiver;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;

public class MainActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView tvActivityTitle;

    private HorizontalScrollView mBackgroundScrollView;
    public LiveBlurHandler mLiveBlur;
    public ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private AppSwitchFragment mAppSwitchFragment;
    private FrameLayout mContentViewContainer;
    private DrawerLayout mDrawerLayout;
    private ImageView rightDrawerButton;
    /**
     * Component name of FileEventsReceiver, kept so onDestroy disables the same component that
     * onCreate enabled.
     */
    private ComponentName filesChangesReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackCanExitApp();
        // Publishes this instance through the DataManager singleton so other code can reach the
        // activity; each new instance overwrites it.
        DataManager.sharedInstance().mainActivity = this;

        filesChangesReceiver = new ComponentName(getApplicationContext(), FileEventsReceiver.class);
        // Turns the receiver component on while this activity exists; DONT_KILL_APP asks the
        // system not to kill the app's process on the state change.
        getPackageManager().setComponentEnabledSetting(filesChangesReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        setContentView(R.layout.activity_main);

        // Both fragments come from the inflated layout, so setContentView must run before these
        // lookups.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mAppSwitchFragment = (AppSwitchFragment) getSupportFragmentManager().findFragmentById(R.id.app_switcher);

        mContentViewContainer = FitnessUtils.findView(this, R.id.container);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // initToolbar must come before initDrawerToggle, because the toggle is built with
        // mToolbar.
        initToolbar();
        initDrawerToggle();
        // setUp needs the toggle, so initDrawerToggle has to run first.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mDrawerToggle);

        mBackgroundScrollView = (HorizontalScrollView) findViewById(R.id.sv_main_background);
        // Clears whatever the layout put in the scroll view, so the image from AppearanceManager
        // becomes its only child at index 0.
        mBackgroundScrollView.removeAllViews();

        ImageView bgIMV = AppearanceManager.sharedInstance().getBaseBGImageView();
        mBackgroundScrollView.addView(bgIMV, 0);

        FrameLayout blurView = (FrameLayout) findViewById(R.id.bluredView);
        // The blur handler is built over the scroll view's parent and blurView; the drawer
        // callbacks and restoreAppUI drive it later.
        mLiveBlur = new LiveBlurHandler(this, (FrameLayout) mBackgroundScrollView.getParent(), blurView);

        // Only a recreated activity restores its UI; a fresh start leaves the toolbar, content and
        // blur as the layout defines them.
        if (savedInstanceState != null) {
            restoreAppUI();
        }
    }

    public void refreshSideMenu(int currentLevelID) {
        mNavigationDrawerFragment.refresh(currentLevelID);
    }

    public LiveBlurHandler getBlurHandler() {
        return mLiveBlur;
    }

    public void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The built-in title is hidden; setTitle writes into tv_toolbar_title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tvActivityTitle = (TextView) mToolbar.findViewById(R.id.tv_toolbar_title);
        addAppSwitchIcon();
    }

    public Toolbar getActionBarToolbar() {
        return mToolbar;
    }

    public void addAppSwitchIcon() {
        rightDrawerButton = FitnessUtils.findView(mToolbar, R.id.iv_right_navigation_btn);
        rightDrawerButton.setVisibility(View.VISIBLE);
        rightDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSwitchDrawer();
            }
        });

        LollipopAndAboveRippleView.on(rightDrawerButton)
                .setColor(Color.parseColor("#30000000"))
                .create();
    }

    public void removeAppSwitchIcon() {
        // GONE rather than INVISIBLE, so the toolbar stops reserving the button's space;
        // addAppSwitchIcon shows it again.
        rightDrawerButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title is ignored and the old text stays; super is not called, so the activity's
        // own title is not updated here.
        if (title != null)
            tvActivityTitle.setText(title);
    }

    public void notifyNavigationDrawerAdapterDataSetChanged() {
        mNavigationDrawerFragment.notifyListDataSetChanged();
    }

    public HorizontalScrollView getScrollView() {
        return mBackgroundScrollView;
    }

    public void navigateToFragmentWithDrawerAnimation(String fragmentName) {
        mNavigationDrawerFragment.navigateWithoutClickTo(fragmentName);
    }

    public void navigateToFragmentWithoutDrawerAnimation(String fragmentName) {
        mNavigationDrawerFragment.navigateWithoutClickTo(fragmentName, false);
    }

    public void openNavigationDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void openAppSwitchDrawer() {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void initDrawerToggle() {
        // The null check makes this run once per activity instance, so the drawer shadows and the
        // toggle are not rebuilt.
        if (mDrawerToggle == null) {
            mDrawerLayout.setScrimColor(Color.parseColor("#80000000"));
            mDrawerLayout.setDrawerShadow(R.drawable.shadow_right, Gravity.RIGHT);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    mToolbar,
                    R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                    R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
            ) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Passes 0 instead of slideOffset, so the toggle's indicator stays in its
                    // closed state while the drawer moves.
                    super.onDrawerSlide(drawerView, 0);

                    getBlurHandler().updateBlurView(50);
                    // The blur fades in with the drawer only when this condition holds, for
                    // example when the navigation list's selected position is 0; otherwise it is
                    // held at alpha 1.
                    boolean changeAlpha = drawerView.equals(mAppSwitchFragment)
                            || mNavigationDrawerFragment.getCurrentSelectedPosition() == 0;
                    // 2 * slideOffset reaches 1 at half open: an offset of 0.25 gives 0.5, 0.5
                    // gives 1.0, and a fully open drawer gives 2.0.
                    getBlurHandler().setAlpha(changeAlpha ? 2 * slideOffset : 1);

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                    super.onDrawerClosed(drawerView);
                    // Unlocks both drawers, undoing the lock that onDrawerOpened placed on the
                    // opposite side.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // For the navigation drawer, the menu is refreshed only while its fragment is
                    // still added; closing any other drawer always refreshes it.
                    if (drawerView.getId() != R.id.navigation_drawer || mNavigationDrawerFragment.isAdded())
                        supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    // Locks the opposite drawer closed, so the left and right drawers cannot be
                    // open at the same time.
                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                    else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        // If the navigation fragment is not added, the method returns before
                        // doManualNavigation and also skips the menu refresh below.
                        if (!mNavigationDrawerFragment.isAdded())
                            return;
                        mNavigationDrawerFragment.doManualNavigation();
                    }
                    supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        // Disables the receiver enabled in onCreate before the activity goes away.
        getPackageManager().setComponentEnabledSetting(filesChangesReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        super.onDestroy();
    }

    private void restoreAppUI() {
        // Waits for the first layout pass, because the toolbar and container heights read below
        // are 0 before layout.
        mContentViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the restore runs a single time and not on every later layout.
                mContentViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The flag is read from shared preferences and defaults to false when the key was
                // never written.
                boolean isEndWorkoutActivityRunning = FitnessUtils.getSharedPreferences().getBoolean("end.workout.activity.is.running", false);
                if (isEndWorkoutActivityRunning) {
                    mLiveBlur.showBlur();
                    // Duration 0 moves the toolbar up by its full height at once, then the
                    // listener makes it transparent; the content container is pushed down and
                    // hidden the same way, leaving the blur showing.
                    mToolbar.animate().translationYBy(-mToolbar.getHeight()).setDuration(0)
                            .setListener(new BaseAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mToolbar.setAlpha(0);
                                }
                            });
                    mContentViewContainer.animate().translationYBy(mContentViewContainer.getHeight()).setDuration(0)
                            .setListener(new BaseAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mContentViewContainer.setAlpha(0);
                                }
                            });
                } else {
                    // Looks up the fragment tagged "0"; when it is absent or not visible, the blur
                    // is refreshed and shown at alpha 1.
                    MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("0");
                    if (mainFragment == null || !mainFragment.isVisible()) {
                        mLiveBlur.updateBlurView(50);
                        mLiveBlur.setAlpha(1);
                    }
                }
            }
        });
    }
}
