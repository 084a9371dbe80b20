/*
 * Robolectric tests of the More Apps screen reached from the drawer: a pager of the other family
 * apps with a scrolling icon strip kept in step with it. They check that a page tap launches an
 * installed app or opens its store page, and that the strip and pager follow each other. They also
 * check how the drawer row and toolbar change while visiting and after leaving, and the web
 * fallback when no store app exists. Pages are found by the tag holding their position, and drawer
 * row colours are read from each row's text view.
 */
package com.alsavio.fitnessfamily;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MoreAppsFragment;
import com.alsavio.fitnessfamily.Views.MoreAppsScrollView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreAppsTest extends AppTest {

    private static final String STORE_PAGE = "details?id=com.alsavio.fitnessfamily.PushupsPro&referrer=utm_source%3Dmore_apps%26anid%3Dadmob";

    @Test
    public void theMoreAppsRowShowsTheOtherFamilyAppsAndATapOpensOneOrItsStorePage() throws Exception {
        // Only SitupsPro is installed, so the page at position 1 launches it, while the page at 0,
        // PushupsPro, opens its store page.
        install("com.alsavio.fitnessfamily.SitupsPro");
        MainActivity main = openMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        ListView rows = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        // Row 5 is MORE APPS, and the pager that opens holds four family apps.
        rows.performItemClick(rows.getChildAt(5), 5, 0);
        runClock(500);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MoreAppsFragment);
        ViewPager pager = (ViewPager) main.findViewById(R.id.more_app_pager);
        assertEquals(4, pager.getAdapter().getCount());
        page(pager, 1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("com.alsavio.fitnessfamily.SitupsPro", opened.getComponent().getPackageName());
        page(pager, 0).performClick();
        assertEquals("market://" + STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        // By the end, the visit flag is stored as true in MyPreferences.
        assertTrue(main.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean("user_already_enter_more_apps", false));
    }

    @Test
    public void theIconStripAndThePagerFollowEachOther() throws Exception {
        install("com.alsavio.fitnessfamily.SitupsPro");
        MainActivity main = openMain();
        main.navigateToFragmentWithoutDrawerAnimation("MORE APPS");
        runClock(500);
        ViewPager pager = (ViewPager) main.findViewById(R.id.more_app_pager);
        MoreAppsScrollView strip = (MoreAppsScrollView) main.findViewById(R.id.more_app_pager_indicator);
        // Touches are placed relative to the strip's centre, where the selected page's icon sits,
        // and measured in icon cell widths.
        float centre = strip.getWidth() / 2f;
        float cell = main.getResources().getDimension(R.dimen.more_apps_scroller_cell_width);

        long now = SystemClock.uptimeMillis();
        // With page 0 centred, a tap two cells to the right lands on icon 2.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre + 2 * cell, 40, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, centre + 2 * cell, 40, 0));
        runClock(1000);
        assertEquals("a tapped icon selects its page", 2, pager.getCurrentItem());

        // Scrolling 1.4 cells left from icon 2 stops at 0.6. That is 0.4 from icon 1 and 0.6 from
        // icon 0, so the strip settles on 1.
        strip.smoothScrollBy((int) (-1.4f * cell), 0);
        runClock(1000);
        assertEquals("a scroll that stops between icons settles on the nearest", 1, pager.getCurrentItem());
        assertEquals(1, strip.getChildAdapterPosition(strip.findChildViewUnder(centre, 40)));

        pager.setCurrentItem(3, true);
        runClock(1000);
        assertEquals("a selected page centres its icon", 3, strip.getChildAdapterPosition(strip.findChildViewUnder(centre, 40)));
    }

    @Test
    public void theVisitUnhighlightsTheDrawerRowAndLeavingRestoresTheToolbar() throws Exception {
        install("com.alsavio.fitnessfamily.SitupsPro");
        MainActivity main = openMain();
        // MORE APP matches no row while More Apps below does, so the name lookup ignores case but
        // needs the whole text.
        main.navigateToFragmentWithoutDrawerAnimation("MORE APP");
        runClock(500);
        assertTrue("a name no row has opens nothing", main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertNotEquals("not yet visited: the row stands out", rowColour(main, 1), rowColour(main, 5));

        main.navigateToFragmentWithoutDrawerAnimation("More Apps");
        runClock(500);
        Toolbar toolbar = main.getActionBarToolbar();
        // While visiting, the toolbar turns white, gains the view tagged 123123 and hides the
        // right drawer button.
        assertEquals(0xffffffff, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertNotNull("logo", toolbar.findViewWithTag(123123));
        assertEquals(View.GONE, toolbar.findViewById(R.id.iv_right_navigation_btn).getVisibility());

        // Page 0 is not installed, so its tap opens the store and then returns to the plan, which
        // restores the toolbar.
        page((ViewPager) main.findViewById(R.id.more_app_pager), 0).performClick();
        frames(main, 2000);
        assertTrue("back to the plan after a tap", main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertEquals(main.getResources().getColor(R.color.action_bar), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertNull(toolbar.findViewWithTag(123123));
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.iv_right_navigation_btn).getVisibility());
        assertEquals("visited: the row looks like the others", rowColour(main, 1), rowColour(main, 5));
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensOnTheWebAndASecondTapDoesNoHarm() throws Exception {
        install("com.alsavio.fitnessfamily.SitupsPro");
        MainActivity main = openMain();
        // Activity checking makes the unresolvable market: intent throw, leaving the https link
        // that the browser filter accepts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.navigateToFragmentWithoutDrawerAnimation("MORE APPS");
        runClock(500);

        View page = page((ViewPager) main.findViewById(R.id.more_app_pager), 0);
        page.performClick();
        assertEquals("https://play.google.com/store/apps/" + STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        // The second tap lands on the same page view 500 ms of frames later, and the activity must
        // still end on the plan and keep running.
        frames(main, 500);
        page.performClick();
        frames(main, 2000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertFalse(main.isFinishing());
    }
    /**
     * Child order need not match page order, so a page is found by the Integer position stored as
     * its tag. A missing page fails the test with an AssertionError.
     */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Reads the label colour of a drawer row. The row must currently be laid out as a child of the
     * list, or getChildAt gives null.
     */
    private static int rowColour(MainActivity main, int row) {
        ListView rows = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_rowDrawerTable_text)).getCurrentTextColor();
    }
}
