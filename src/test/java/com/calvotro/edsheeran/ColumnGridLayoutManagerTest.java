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

    /** Span count of a list 8/5 of the screen wide, from a minimum of 2, once it is laid out. */
    private static int spanCountOfWideList() {
        Audioplayer_1592149834_509e405d0a activity = Robolectric.buildActivity(Audioplayer_1592149834_509e405d0a.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(list, new ViewGroup.LayoutParams(ScreenUtils.getScreenWidthPx(activity) * 8 / 5,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSpanCountFollowsListWidth() {
        assertEquals(3, spanCountOfWideList());
    }

    @Test
    public void normalScreenKeepsSpanCount() {
        assertEquals(2, spanCountOfWideList());
    }
}
