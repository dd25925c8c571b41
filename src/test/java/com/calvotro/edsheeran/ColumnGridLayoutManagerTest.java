/*
 * Checks how ColumnGridLayoutManager picks its span count from the width of its RecyclerView.
 * wideList places a list 8/5 of the screen width in an activity and idles the main looper so it is
 * laid out. The large-screen test expects three spans, also after the list is detached and
 * attached again. With the default configuration the count stays at the minimum of two.
 */
package com.calvotro.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A list 8/5 of the screen wide, with a minimum span count of 2, laid out. */
    private static RecyclerView wideList() {
        Audioplayer_1592149834_509e405d0a activity = Robolectric.buildActivity(Audioplayer_1592149834_509e405d0a.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // The width is derived from the screen width, so the 8/5 ratio holds at any configured
        // screen size; integer division rounds down.
        activity.setContentView(list, new ViewGroup.LayoutParams(ScreenUtils.getScreenWidthPx(activity) * 8 / 5,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending measure and layout, so the span count is read after the list has
        // its width.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static int spanCount(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSpanCountFollowsListWidth() {
        RecyclerView list = wideList();
        assertEquals(3, spanCount(list));
        // detached and attached again, it still starts from the minimum
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(list));
    }

    @Test
    public void normalScreenKeepsSpanCount() {
        assertEquals(2, spanCount(wideList()));
    }
}
