/*
 * Works like the support-library CheckBoxPreference, except that its title can wrap onto several
 * lines instead of being limited to one; the four constructors only forward to the matching
 * superclass ones.
 */
package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defaultStyleAttr) {
        super(context, attributeSet, defaultStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleAttr, defaultStyleRes);
    }

    // Allow the title to wrap onto several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs after super has bound the view; the null check covers layouts without a title view,
        // and the cast assumes that view is a TextView.
        View titleView = holder.findViewById(android.R.id.title);
        if (titleView != null) ((TextView) titleView).setSingleLine(false);
    }
}
