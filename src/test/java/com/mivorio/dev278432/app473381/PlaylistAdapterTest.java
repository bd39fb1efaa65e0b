/*
 * Binds PlaylistAdapter into a real RecyclerView that is measured and laid out at 480 by 800, so
 * that both rows are created. The test checks the bound title and description text and that only
 * the current row is selected and drawn bold. It also checks that a click and a long click on a
 * row reach the two callbacks with that row's position.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void bindsRowsAndPassesClicksAndContextMenusWithTheRowPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("id", "List", Arrays.asList(
                new AudioItem("One", "First", "a.mp3", AudioItem.Type.ASSET),
                new AudioItem("Two", "Second", "b.mp3", AudioItem.Type.ASSET)));
        // Making index 1 current is why the second row, and not the first, is expected to be
        // selected and bold.
        playlist.setCurrentIndex(1);
        // The callbacks append here in call order, so the final assertion proves that exactly one
        // click and one menu call happened, in that order.
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position + " " + (menu != null)),
                playlist, R.layout.audio_list_row_radio123602);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these steps getChildAt would return null; 800 pixels of height leaves room for both
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("First", ((TextView) first.findViewById(R.id.description)).getText().toString());
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) second.findViewById(R.id.title)).getTypeface());

        second.performClick();
        second.performLongClick();
        assertEquals(Arrays.asList("click 1", "menu 1 true"), calls);
        // getItem returns the AudioItem bound at that position, here the second one, "Two".
        assertEquals("Two", ((AudioItem) adapter.getItem(1)).title);
    }
}
