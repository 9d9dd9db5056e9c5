/*
 * Checks that the track selection view lists one text row per track of the video renderer. The
 * tracks come from DebugActivityTest.mapTracks, so the renderer has a 1280x720 track at 2.5 Mbps
 * and an unsized track at 0.8 Mbps. The test also checks that turning adaptive selection off
 * rebuilds the rows rather than adding new ones.
 */
package com.dorsaren.demo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.dorsaren.demo.ui.CustomTrackSelectionView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTrackSelectionViewTest {

    @Test
    public void listsOneLabelledRowPerTrackOfTheRenderer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DefaultTrackSelector selector = new DefaultTrackSelector(activity);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).setTrackSelector(selector).build();
        DebugActivityTest.mapTracks(player, selector, true);
        // Renderer type 2 is ExoPlayer's video track type; the scan stops at the first renderer of
        // that type.
        int videoRenderer = 0;
        while (player.getRendererType(videoRenderer) != 2) videoRenderer++;

        CustomTrackSelectionView view = new CustomTrackSelectionView(activity);
        // the flag may be set before init, and a rebuild replaces the rows
        view.setAllowAdaptiveSelections(true);
        view.init(selector, videoRenderer);
        assertEquals(2, view.getChildCount());
        assertEquals("1280x720 , 2.50 Mbps", ((TextView) view.getChildAt(0)).getText().toString());
        // The second format was built with width and height -1, so its label has no resolution
        // part before the separator.
        assertEquals(" , 0.80 Mbps", ((TextView) view.getChildAt(1)).getText().toString());
        // Changing the flag after init rebuilds the list, so the count stays at 2 instead of
        // growing to 4.
        view.setAllowAdaptiveSelections(false);
        assertEquals(2, view.getChildCount());
        player.release();
    }
}
