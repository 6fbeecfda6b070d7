/*
 * Robolectric tests of the launcher and the screens reached from it, each run with a local server
 * in place through ServerRule. Every test starts ActHome through startHome, so its fragments, ads
 * and first-run setup have run before anything is checked. Templates are stored straight through
 * ShapeInfo with saveTemplate, so the list screen reads the same rows the app itself would store.
 */
package com.garnofen.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garnofen.handpaint.db.DictionaryInfo;
import com.garnofen.handpaint.db.ShapeInfo;
import com.garnofen.handpaint.frag.FragHome;
import com.qq.e.ads.banner.BannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the home buttons, the ads, the simple pages and the templates list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    // The message page talks to the server as soon as the pager creates it.
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();

    /**
     * setup() drives the activity through create, start and resume; TestSupport.idle is called
     * before the activity is returned so work posted during setup can finish first.
     */
    private ActHome startHome() {
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        TestSupport.idle();
        return home;
    }

    @Test
    public void startShowsThePagerOnTheHomePageWithVersionsAtZero() {
        ActHome home = startHome();
        assertEquals(3, home.getPager().getAdapter().getCount());
        assertEquals(0, home.getPager().getCurrentItem());
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) home.getPager().getAdapter()).getItem(0) instanceof FragHome);
        // After the first start the dictionary table holds "0" for both the shape and the font
        // versions, looked up by the Key column.
        assertEquals("0", DictionaryInfo.find(DictionaryInfo.class, "Key=?", "shapeVersion").get(0).getValue());
        assertEquals("0", DictionaryInfo.find(DictionaryInfo.class, "Key=?", "fontVersion").get(0).getValue());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndMineTurnsToPageOne() {
        ActHome home = startHome();
        ShadowActivity shadow = shadowOf(home);
        int[] buttons = {R.id.home_btn_make, R.id.home_btn_msg, R.id.home_btn_feedback, R.id.home_btn_help, R.id.home_btn_shapes};
        Class<?>[] screens = {ActPaint.class, ActNotice.class, ActFeedback.class, ActHelp.class, ActChooseShape.class};
        // buttons and screens are parallel arrays; getNextStartedActivity takes each intent off
        // the queue as it reads it, so every click is checked against exactly the activity that
        // click started.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.home_btn_mine).performClick();
        assertEquals(1, home.getPager().getCurrentItem());
        // The mine button only turns the pager, so nothing is left in the started queue.
        assertEquals(null, shadow.getNextStartedActivity());
    }

    @Test
    public void bannersGoIntoHomeAndPaintAndTheSplashIsHiddenWhenNoAdComes() {
        ActHome home = startHome();
        // No splash ad is delivered here, so the no-ad callback has already hidden the container.
        assertEquals(View.GONE, home.findViewById(R.id.home_splash).getVisibility());
        ViewGroup homeAds = home.findViewById(R.id.ad_home_linear);
        assertEquals(1, homeAds.getChildCount());
        assertTrue(homeAds.getChildAt(0) instanceof BannerView);
        ActPaint paint = Robolectric.buildActivity(ActPaint.class).setup().get();
        ViewGroup paintAds = paint.findViewById(R.id.ad_paint_linear);
        assertEquals(1, paintAds.getChildCount());
        assertTrue(paintAds.getChildAt(0) instanceof BannerView);
    }

    @Test
    public void simplePagesCloseOnBackAndHelpStartsEachUpdate() {
        // Each simple page must finish on the toolbar's back button; ActHelp is built again below
        // because the instance from this loop is already finishing.
        for (Class<? extends Activity> page : new Class[]{ActNotice.class, ActFeedback.class, ActHelp.class}) {
            Activity activity = Robolectric.buildActivity(page).setup().get();
            activity.findViewById(R.id.toolbar_back).performClick();
            assertTrue(activity.isFinishing());
        }
        ActHelp help = Robolectric.buildActivity(ActHelp.class).setup().get();
        int[] buttons = {R.id.help_btn_update_app, R.id.help_btn_update_shape, R.id.help_btn_update_font};
        String[] types = {"updateApp", "updateShape", "updateFont"};
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(help).getNextStartedActivity();
            assertEquals(ActVerUpdate.class.getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getStringExtra("updateType"));
        }
    }

    @Test
    public void templatesAreListedAndOnlyAChoosingCallerGetsTheTappedOne() {
        // Nothing has been saved yet, so the empty tip is visible.
        ActChooseShape empty = Robolectric.buildActivity(ActChooseShape.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tip_no_list_result).getVisibility());

        saveTemplate("star", "Star", "M0 0 L10 10 Z");
        saveTemplate("arrow", "Arrow", "M1 1 L5 5 Z\r\nM2 2 L6 6 Z");
        ActChooseShape fromHome = Robolectric.buildActivity(ActChooseShape.class).setup().get();
        RecyclerView list = fromHome.findViewById(R.id.shape_recycler_view);
        assertEquals(View.GONE, fromHome.findViewById(R.id.tip_no_list_result).getVisibility());
        // Both rows are laid out at once, and child 1 is the second template saved, "Arrow".
        assertEquals(2, list.getChildCount());
        assertEquals("Arrow", TestSupport.text(list.getChildAt(1), R.id.shape_item_title));
        list.getChildAt(1).performClick();
        // Without "chooseTemplate" the tap returns nothing and the screen stays open.
        assertFalse(fromHome.isFinishing());

        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ActChooseShape.class).putExtra("chooseTemplate", true);
        ActChooseShape chooser = Robolectric.buildActivity(ActChooseShape.class, choose).setup().get();
        list = chooser.findViewById(R.id.shape_recycler_view);
        list.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(100, shadowOf(chooser).getResultCode());
        // The file data comes back unchanged, the CR LF between its two paths included.
        assertEquals("M1 1 L5 5 Z\r\nM2 2 L6 6 Z", shadowOf(chooser).getResultIntent().getStringExtra("DataKeyTemplateData"));
    }

    /**
     * The preview data is left empty; these tests check only titles and file data.
     */
    static void saveTemplate(String sid, String title, String data) {
        ShapeInfo shape = new ShapeInfo();
        shape.setSid(sid);
        shape.setTitle(title);
        shape.setPicData("");
        shape.setFileData(data);
        shape.save();
    }
}
