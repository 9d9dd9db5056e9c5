/*
 * Tests the playback controls against a real SimpleExoPlayer. setUp puts the controls into an
 * activity's content, attaches the player and records every visibility change the controls report.
 * The tests drive the controls with clicks, media keys and taps. They advance the main looper to
 * reach the auto-hide timeout, and they read the button states from the drawable state of their
 * images.
 */
package com.dorsaren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorsaren.demo.ui.PlaybackControlView;
import com.dorsaren.demo.ui.PlayerView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlViewTest {
    private SimpleExoPlayer player;
    private PlaybackControlView controls;
    /**
     * Collects each visibility value passed to the controls' visibility listener, in order.
     */
    private final List<Integer> visibility = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        controls = new PlaybackControlView(activity);
        root.addView(controls);
        controls.setVisibilityListener(visibility::add);
        player = new SimpleExoPlayer.Builder(activity).build();
        controls.setPlayer(player);
    }

    @After
    public void tearDown() {
        player.release();
    }

    private static boolean hasState(View button, int state) {
        // Looks for the state attribute among the states the controls set on the button's
        // drawable.
        for (int s : ((ImageView) button).getDrawableState()) {
            if (s == state) return true;
        }
        return false;
    }

    @Test
    public void playButtonTogglesPlaybackAndMuteButtonTogglesVolume() {
        View play = controls.findViewById(R.id.play);
        View volume = controls.findViewById(R.id.volume);
        // the player stays buffering: its load error is only delivered when the main looper runs
        player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(controls.getContext()))
                .createMediaSource(MediaItem.fromUri(Uri.parse("asset:///none"))));
        player.prepare();
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        assertFalse(player.getPlayWhenReady());

        // Each click flips playWhenReady, and the button switches to the pause state while playing
        // and back to the play state after.
        play.performClick();
        assertTrue(player.getPlayWhenReady());
        assertTrue(hasState(play, R.attr.pauseState));
        play.performClick();
        assertFalse(player.getPlayWhenReady());
        assertTrue(hasState(play, R.attr.playState));

        // The mute button sets the volume to 0, and a second click restores 1, each with its
        // matching drawable state.
        volume.performClick();
        assertEquals(0f, player.getVolume(), 0);
        assertTrue(hasState(volume, R.attr.volumeMuteState));
        volume.performClick();
        assertEquals(1f, player.getVolume(), 0);
        assertTrue(hasState(volume, R.attr.volumeUnmuteState));
    }

    @Test
    public void controlsHideAfterTheTimeoutAndMediaKeysShowThemAndControlPlayback() {
        // Visible at 4.9 s and hidden at 5.1 s, so the hide timeout falls between them. The
        // listener saw exactly one change, to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(controls.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(controls.isVisible());
        assertEquals("[" + View.GONE + "]", visibility.toString());

        // A play/pause key is consumed: it starts playback and shows the controls again.
        assertTrue(controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(player.getPlayWhenReady());
        assertTrue(controls.isVisible());
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(player.getPlayWhenReady());
        // Only ACTION_DOWN events act; the key-up for play leaves playback paused.
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertFalse(player.getPlayWhenReady());
        controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(player.getPlayWhenReady());
        // A key that is not a media key is not handled.
        assertFalse(controls.dispatchMediaKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // a key restarts the full timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(controls.isVisible());
    }

    private static void tap(View view) {
        // A press at (1, 1) followed by a release 50 ms later, which counts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void aTapOnThePlayerViewBringsTheHiddenControlsBackAndHidesShownOnes() {
        PlayerView playerView = new PlayerView(controls.getContext());
        ((Activity) controls.getContext()).setContentView(playerView);
        // The controls are the player view's second child.
        PlaybackControlView playerControls = (PlaybackControlView) playerView.getChildAt(1);
        // After 6 s the controls have hidden on their own timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(playerControls.isVisible());
        tap(playerView);
        assertTrue(playerControls.isVisible());
        // A tap while the controls show hides them; the extra second of looper time lets the
        // hiding finish.
        tap(playerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(playerControls.isVisible());
    }
}
