/*
 * A CheckBoxPreference from the support preference library whose title may wrap onto several lines
 * instead of being cut to one; the four constructors forward to the matching superclass ones so it
 * can be inflated from XML.
 */
package com.calvotro.edsheeran;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Final so subclasses keep the wrapping; super binds the title text first, and a layout
     * without an android.R.id.title view is left as it is.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);

        // Let the title wrap over several lines.
        TextView textView = (TextView) viewHolder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }

}
