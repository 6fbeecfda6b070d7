/*
 * Robolectric tests of the works list on ActHome's second pager page. Each test first stores
 * ProductionInfo records directly in the database with save. It then builds ActHome through
 * openWorks, which moves the pager to page 1 and idles so the list fills. The list, item and
 * titles helpers look the RecyclerView up again by id on every call and reach rows through their
 * view holders, so rows must be laid out before they are read. Dialog checks find and press
 * MaterialDialog buttons through TestSupport.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.db.ProductionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved works on ActHome's page 1. */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    // The message page talks to the server as soon as the pager creates it.
    @Rule
    public final TestSupport.ServerRule server = new TestSupport.ServerRule();
    /**
     * Set only by openWorks; list, item and titles read the activity from here, so calling them
     * before openWorks fails with a NullPointerException.
     */
    private ActHome home;

    /**
     * The create and modify dates get the same value, and the tests check the list order against
     * it. For example, dates 300, 200 and 100 are saved in the first test. The deleted flag stores
     * a work that the list must hide.
     */
    private static ProductionInfo save(String pid, String title, long modifyDate, boolean deleted) {
        ProductionInfo info = new ProductionInfo();
        info.setPid(pid);
        info.setTitle(title);
        info.setCreateDate(modifyDate);
        info.setModifyDate(modifyDate);
        info.setDelete(deleted);
        info.save();
        return info;
    }

    private RecyclerView openWorks() {
        home = Robolectric.buildActivity(ActHome.class).setup().get();
        // Index 1 is the works page; idling afterwards lets the pager create and fill that page
        // before the list is read.
        home.getPager().setCurrentItem(1);
        TestSupport.idle();
        return list();
    }

    private RecyclerView list() {
        return home.findViewById(R.id.prod_recycler_view);
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out,
        // so this throws for rows off screen or before a layout pass.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The item count is read on every pass from a freshly found list, so the titles follow the
        // adapter's current contents.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(TestSupport.text(item(i), R.id.prod_item_title));
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void listsWorksNotDeletedNewestFirstAndRefreshes() {
        RecyclerView list = openWorks();
        // With an empty database the list has no rows and the empty-result tip is shown.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tip_no_list_result).getVisibility());

        save("a", "Old", 100, false);
        save("b", "Gone", 300, true);
        save("c", "New", 200, false);
        // The records are saved after the page has loaded, so only the refresh button brings them
        // in. "Gone" has the newest date (300) but is flagged deleted, which leaves New (200)
        // before Old (100).
        home.findViewById(R.id.toolbar_refresh).performClick();
        TestSupport.idle();
        assertEquals(List.of("New", "Old"), titles());
        // The margin is a dimension, in pixels already on this screen of density 2.
        assertEquals(home.getResources().getDimensionPixelSize(R.dimen.prod_item_margin),
                ((ViewGroup.MarginLayoutParams) item(0).getLayoutParams()).leftMargin);
        // The tip hides once the list has rows.
        assertEquals(View.GONE, home.findViewById(R.id.tip_no_list_result).getVisibility());
    }

    @Test
    public void tappingAWorkOpensItInThePaintScreen() {
        // PaintTest shows that ActPaint loads the work named by "openProduction".
        save("a", "Old", 100, false);
        openWorks();
        item(0).performClick();
        // The shadow records the intent that the click started, which lets the test check the
        // target screen and the work's pid.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActPaint.class.getName(), started.getComponent().getClassName());
        assertEquals("a", started.getStringExtra("openProduction"));
    }

    @Test
    public void renameIsPrefilledRefusesAnEmptyTitleAndSavesANewOne() {
        ProductionInfo info = save("a", "Old", 100, false);
        openWorks();
        item(0).findViewById(R.id.prod_item_btn_rename).performClick();
        TestSupport.idle();
        MaterialDialog rename = TestSupport.latestDialog();
        EditText input = rename.getCustomView().findViewById(R.id.paint_input_title);
        assertEquals("Old", input.getText().toString());

        // An empty title makes the positive button open a second dialog with the prompt message,
        // while the rename dialog stays open.
        input.setText("");
        TestSupport.click(rename, DialogAction.POSITIVE);
        assertEquals(home.getString(R.string.dialog_content_please_input_prod_name), TestSupport.content(TestSupport.latestDialog()));
        assertTrue(rename.isShowing());

        // A non-empty title closes the dialog, shows the success message, writes the database row
        // and updates the list without a refresh.
        input.setText("Sunset");
        TestSupport.click(rename, DialogAction.POSITIVE);
        assertFalse(rename.isShowing());
        assertEquals(home.getString(R.string.dialog_content_rename_prod_ok), TestSupport.content(TestSupport.latestDialog()));
        assertEquals("Sunset", ProductionInfo.findById(ProductionInfo.class, info.getId()).getTitle());
        assertEquals(List.of("Sunset"), titles());

        item(0).findViewById(R.id.prod_item_btn_rename).performClick();
        TestSupport.idle();
        rename = TestSupport.latestDialog();
        // A second rename that is cancelled only has to close its dialog.
        TestSupport.click(rename, DialogAction.NEGATIVE);
        assertFalse(rename.isShowing());
    }

    @Test
    public void deleteAfterConfirmationFlagsTheWorkAndDropsIt() {
        ProductionInfo info = save("a", "Old", 100, false);
        save("b", "Kept", 50, false);
        openWorks();
        // Row 0 is "Old" because its date of 100 sorts ahead of Kept's 50.
        item(0).findViewById(R.id.prod_item_btn_del).performClick();
        MaterialDialog confirm = TestSupport.latestDialog();
        assertEquals(home.getString(R.string.dialog_content_del_prod_confirm), TestSupport.content(confirm));
        TestSupport.click(confirm, DialogAction.POSITIVE);
        // Deleting only sets the flag: the row can still be found by id, yet the list drops it.
        assertTrue(ProductionInfo.findById(ProductionInfo.class, info.getId()).isDelete());
        assertEquals(List.of("Kept"), titles());
    }
}
