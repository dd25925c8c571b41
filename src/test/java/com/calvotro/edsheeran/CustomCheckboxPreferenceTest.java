/*
 * Checks that CustomCheckboxPreference lets its title wrap onto more than one line once it is
 * bound the way a preference list binds it. A preference with a long title is added to a
 * PreferenceScreen. Its view holder is then created and bound through PreferenceGroupAdapter with
 * a RecyclerView as parent. The test reads the title TextView and expects the title text and a
 * maximum line count above one.
 */
package com.calvotro.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsOnceBoundInAPreferenceScreen() {
        // PreferenceThemeOverlay supplies the theme attributes that the support library's
        // preference layouts resolve when they are inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks over mobile data as well as over Wi-Fi");
        screen.addPreference(preference);

        // Bound as a PreferenceFragmentCompat binds its list: through preference-v7's adapter.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Position 0 is the only preference on the screen, and its view type selects the layout to
        // inflate.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText().toString());
        // A maximum line count above one means the title is not held to a single line.
        assertTrue(title.getMaxLines() > 1);
    }
}
