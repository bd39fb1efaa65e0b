package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeListsSectionsAndOpensTheTappedOne() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = home.findViewById(R.id.sections);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        String[] sections = home.getResources().getStringArray(R.array.activity_000_sections);
        // The adapter's size follows the sections array, and each index i is expected to pair
        // titles[i] with sections[i].
        assertEquals(sections.length, list.getAdapter().getCount());
        // Titles must be unique because ContactTest locates its row by title with indexOf, which
        // would return the first of any duplicates.
        assertEquals(titles.length, new HashSet<>(Arrays.asList(titles)).size());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            Intent started = Shadows.shadowOf(home).getNextStartedActivity();
            // Each sections entry must be the fully qualified class name of the activity its row
            // starts.
            assertEquals(sections[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void storeLinkOpensTheMarketFromTheMenu() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ShadowActivity shadow = Shadows.shadowOf(home);
        assertTrue(shadow.clickMenuItem(R.id.market));
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + home.getString(R.string.Market65297_sublink), market.getDataString());
    }
}
