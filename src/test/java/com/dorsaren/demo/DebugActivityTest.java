/*
 * Tests the debug activity's track buttons and its saved instance state. The static helpers build
 * a fixed set of track groups. They run them through the activity's own track selector against
 * fake renderer capabilities, as if a period had been prepared. The private player listener is
 * then driven by reflection. Each test ends by destroying the activity so that its player and
 * local proxy shut down.
 */
package com.dorsaren.demo;

import static com.dorsaren.core.TeleportSdkTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorsaren.core.TeleportSdkTest;
import com.dorsaren.demo.activities.DebugActivity;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.iki.elonen.NanoHTTPD;

import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /**
     * Builds an H.264 video format with only a size and an average bitrate; passing -1 leaves the
     * size unknown.
     */
    static Format video(int width, int height, int bitrate) {
        return new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(width).setHeight(height)
                .setAverageBitrate(bitrate).build();
    }

    /**
     * Maps groups to renderers of the player's types, as the player does once a period is prepared;
     * video renderers can't play their formats unless videoPlayable.
     */
    static TrackGroupArray mapTracks(SimpleExoPlayer player, DefaultTrackSelector selector, boolean videoPlayable)
            throws Exception {
        // Two groups: a video group with a 1280x720 track at 2.5 Mbps and an unsized track at 0.8
        // Mbps, and an AAC audio group with a single track.
        TrackGroupArray groups = new TrackGroupArray(new TrackGroup(video(1280, 720, 2500000), video(-1, -1, 800000)),
                new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()));
        // Creates one fake capability per player renderer, so the mapping has the same renderer
        // count and order as the real player.
        RendererCapabilities[] capabilities = new RendererCapabilities[player.getRendererCount()];
        for (int i = 0; i < capabilities.length; i++) {
            int type = player.getRendererType(i);
            capabilities[i] = new RendererCapabilities() {
                public String getName() {
                    return "renderer" + type;
                }

                public int getTrackType() {
                    return type;
                }

                public int supportsFormat(Format format) {
                    // A renderer reports formats of another track type as unsupported, so each
                    // group maps only to renderers of its own type.
                    if (MimeTypes.getTrackType(format.sampleMimeType) != type) {
                        return RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
                    }
                    // Non-video renderers always handle their formats; video renderers report an
                    // unsupported subtype when videoPlayable is false, which the activity treats
                    // as unplayable video.
                    return RendererCapabilities.create(type != 2 || videoPlayable ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_SUBTYPE);
                }

                public int supportsMixedMimeTypeAdaptation() {
                    return ADAPTIVE_NOT_SEAMLESS;
                }
            };
        }
        // The period id and the empty timeline are placeholders; only the capabilities and the
        // groups affect the mapping.
        TrackSelectorResult result = selector.selectTracks(capabilities, groups,
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
        // Activating the result makes this mapping the selector's current mapped track info, which
        // the activity and the selection view read.
        selector.onSelectionActivated(result.info);
        return groups;
    }

    private static Player.EventListener playerListener(DebugActivity activity) throws Exception {
        // PlayerEventListener is a private inner class, so its constructor is looked up by its
        // binary name and takes the enclosing activity as its argument.
        Constructor<?> constructor = Class.forName(DebugActivity.class.getName() + "$PlayerEventListener")
                .getDeclaredConstructor(DebugActivity.class);
        constructor.setAccessible(true);
        return (Player.EventListener) constructor.newInstance(activity);
    }

    @Test
    public void tracksGiveOneButtonPerRendererTypeADialogAndToastsForUnplayableTracks() throws Exception {
        RoboWebSettings.setDefaultUserAgentOverride(TeleportSdkTest.CHROME);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity activity = controller.get();
        LinearLayout buttons = activity.findViewById(R.id.controls_root);
        // No buttons exist until tracks are reported.
        assertEquals(0, buttons.getChildCount());

        SimpleExoPlayer player = (SimpleExoPlayer) field(activity, "player");
        TrackGroupArray groups = mapTracks(player, (DefaultTrackSelector) field(activity, "trackSelector"), false);
        Player.EventListener listener = playerListener(activity);
        // The tracks-changed callback builds one button per renderer type that has tracks: one for
        // video and one for audio.
        listener.onTracksChanged(groups, null);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Video", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Audio", ((Button) buttons.getChildAt(1)).getText().toString());
        // The unplayable video raises exactly one toast with the activity's unsupported-video
        // message.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_unsupported_video), ShadowToast.getTextOfLatestToast());
        // Reporting the same tracks again neither toasts again nor duplicates the buttons.
        listener.onTracksChanged(groups, null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, buttons.getChildCount());

        // Clicking the video button opens the track selection dialog.
        buttons.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }

    @Test
    public void positionAndTrackParametersSurviveRecreation() throws Exception {
        RoboWebSettings.setDefaultUserAgentOverride(TeleportSdkTest.CHROME);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        SimpleExoPlayer player = (SimpleExoPlayer) field(controller.get(), "player");
        DefaultTrackSelector selector = (DefaultTrackSelector) field(controller.get(), "trackSelector");
        // Seeks to 5 s in window 0 and pauses, so the saved state is expected to hold auto_play
        // false, window 0 and position 5000.
        player.seekTo(0, 5000);
        player.setPlayWhenReady(false);
        // Limits the video size so that the saved parameters differ from the defaults, which makes
        // the equality checks meaningful.
        selector.setParameters(selector.buildUponParameters().setMaxVideoSize(640, 360));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertFalse(saved.getBoolean("auto_play"));
        assertEquals(0, saved.getInt("window"));
        assertEquals(5000L, saved.getLong("position"));
        assertEquals(selector.getParameters(), saved.getParcelable("track_selector_parameters"));
        // Reads the listening port of the SDK's NanoHTTPD proxy before destroying the activity.
        int port = ((NanoHTTPD) field(field(controller.get(), "sdk"), "proxy")).getListeningPort();
        controller.pause().stop().destroy();
        try {
            // Once the activity is destroyed the port must refuse connections; a successful
            // connect fails the test.
            new Socket("localhost", port).close();
            throw new AssertionError("the destroyed activity's SDK still serves");
        } catch (ConnectException expected) {
        }

        // A new activity restored from the bundle must seek back to 5 s and keep the saved track
        // selector parameters.
        ActivityController<DebugActivity> restored = Robolectric.buildActivity(DebugActivity.class).setup(saved);
        assertEquals(5000L, ((SimpleExoPlayer) field(restored.get(), "player")).getContentPosition());
        assertEquals(selector.getParameters(), field(restored.get(), "trackSelectorParameters"));
        restored.pause().stop().destroy();
    }
}
