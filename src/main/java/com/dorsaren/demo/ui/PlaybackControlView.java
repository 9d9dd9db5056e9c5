package com.dorsaren.demo.ui;

import android.content.Context;
import android.os.SystemClock;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.dorsaren.demo.R;

/**
 * A view for controlling {@link SimpleExoPlayer} instances.
 */
public class PlaybackControlView extends FrameLayout {

  /**
   * Listener to be notified about changes of the visibility of the UI control.
   */
  public interface VisibilityListener {

    /**
     * Called when the visibility changes.
     *
     * @param visibility The new visibility. Either {@link View#VISIBLE} or {@link View#GONE}.
     */
    void onVisibilityChanged(int visibility);
  }
  private SimpleExoPlayer player;
  private VisibilityListener visibilityListener;
  private boolean attachedToWindow;

  private final ComponentListener componentListener;
  private final AppCompatImageButton playButton;
  private final AppCompatImageButton volumeButton;

  /**
   * Each state set pairs one attribute with the negation of its opposite. A state-list image then
   * matches exactly one of play/pause or mute/unmute.
   */
  private final int[] playStateSet = {R.attr.playState, -R.attr.pauseState};
  private final int[] pauseStateSet = {R.attr.pauseState, -R.attr.playState};
  private final int[] volumeMuteStateSet = {R.attr.volumeMuteState, -R.attr.volumeUnmuteState};
  private final int[] volumeUnmuteStateSet = {R.attr.volumeUnmuteState, -R.attr.volumeMuteState};
  /**
   * A non-positive value keeps the controls visible; see scheduleHide.
   */
  private int showTimeoutMs;
  /**
   * Uptime deadline for hiding, or -9223372036854775807L (Long.MIN_VALUE + 1) when no hide is
   * pending. Because it is kept across detach, onAttachedToWindow can re-arm it.
   */
  private long hideAtMs;

  private ControlDispatcher controlDispatcher;
  private PlaybackPreparer preparer;

  /**
   * A single instance, so removeCallbacks cancels exactly the callback that was posted.
   */
  private final Runnable hideRunnable = () -> hide();

  /**
   * Creates a new playback control view.
   *
   * @param context  The context.
   */
  public PlaybackControlView(Context context) {
    this(context, null);
  }

  /**
   * Creates a new playback control view.
   *
   * @param context  The context.
   * @param attrs    The attributes for the view, or null.
   */
  public PlaybackControlView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Creates a new playback control view.
   *
   * @param context       The context.
   * @param attrs         The attributes for the view, or null.
   * @param defStyleAttr  An attribute in the current theme that contains a
   *                      reference to a style resource that supplies default values for
   *                      the view. Can be 0 to not look for defaults.
   */
  public PlaybackControlView(
      Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    componentListener = new ComponentListener();
    LayoutInflater.from(context).inflate(R.layout.playback_control_view, this);
    // The buttons get focus first; this view takes it only if no descendant wants it.
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    controlDispatcher = new DefaultControlDispatcher();
    showTimeoutMs = 5000;

    playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(componentListener);
    }
    volumeButton = findViewById(R.id.volume);
    if (volumeButton != null) {
      volumeButton.setOnClickListener(componentListener);
    }
    // Not yet attached here, so scheduleHide only records hideAtMs and onAttachedToWindow posts
    // the delay. A view starts VISIBLE, so the show transition is skipped unless the layout starts
    // it hidden.
    show();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Any handled key, media or not, reshows the controls and restarts the hide timer.
    boolean handled = dispatchMediaKey(event) || super.dispatchKeyEvent(event);
    if (handled) {
      show();
    }
    return handled;
  }

  /**
   * Shows the playback controls.
   */
  public void show() {
    if (!isVisible()) {
      // getParent() is cast to ViewGroup, so this view needs a ViewGroup parent whenever it is
      // shown or hidden.
      TransitionHelper.beginShow(this, (ViewGroup) getParent());

      // The listener runs after the visibility change, so it receives the new value.
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChanged(getVisibility());
      }
      // The update methods return early while hidden, so they must run after the view becomes
      // visible.
      updateAll();
      requestPlayPauseFocus();
    }

    scheduleHide();
  }

  /**
   * Hides the controller.
   */
  public void hide() {
    if (isVisible()) {
      TransitionHelper.beginHide(this, (ViewGroup) getParent());

      if (visibilityListener != null) {
        visibilityListener.onVisibilityChanged(getVisibility());
      }
      // Clearing the deadline stops a later attach from re-posting the hide.
      removeCallbacks(hideRunnable);
      hideAtMs = C.TIME_UNSET;
    }
  }

  /**
   * Returns whether the controller is currently visible.
   */
  public boolean isVisible() {
    return getVisibility() == View.VISIBLE;
  }

  public boolean dispatchMediaKey(KeyEvent event) {
    int keyCode = event.getKeyCode();
    // Returning false lets unhandled keys fall through to super.dispatchKeyEvent. For handled
    // keys, both the down and the up events are consumed.
    if (player == null || !isMediaKeyHandled(keyCode)) {
      return false;
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Seek and skip keys are consumed without further action.
      switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          player.setPlayWhenReady(!player.getPlayWhenReady());
          break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
          player.setPlayWhenReady(true);
          break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          player.setPlayWhenReady(false);
          break;
        default:
          break;
      }
    }
    show();
    return true;
  }

  private static boolean isMediaKeyHandled(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_PLAY:
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_NEXT:
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns the player being controlled.
   *
   * @return The player, or null if none is set.
   */
  public ExoPlayer getPlayer() {
    return player;
  }

  /**
   * Set the {@link VisibilityListener}.
   *
   * @param listener The listener to be notified about visibility changes.
   */
  public void setVisibilityListener(VisibilityListener listener) {
    this.visibilityListener = listener;
  }

  /**
   * Sets the {@link SimpleExoPlayer} to control.
   *
   * @param player The {@link SimpleExoPlayer} to control.
   */
  public void setPlayer(SimpleExoPlayer player) {
    // An early return for the same instance avoids registering the listener twice. The old player
    // is unregistered before the new one is registered.
    if (this.player == player) {
      return;
    }
    if (this.player != null) {
      this.player.removeListener(componentListener);
    }
    this.player = player;
    if (player != null) {
      player.addListener(componentListener);
    }
    updateAll();
  }

  /**
   * Sets the rewind increment in milliseconds. The value is ignored.
   *
   * @param rewindMs The rewind increment in milliseconds.
   */
  public void setRewindIncrementMs(int rewindMs) {
    updateProgress();
  }

  /**
   * Sets the fast forward increment in milliseconds. The value is ignored.
   *
   * @param fastForwardMs The fast forward increment in milliseconds.
   */
  public void setFastForwardIncrementMs(int fastForwardMs) {
    updateProgress();
  }

  /**
   * Gets the playback controls timeout. The playback controls are automatically hidden after this
   * duration of time has elapsed without user input.
   *
   * @return The duration in milliseconds. A non-positive value indicates that the controller will
   *     remain visible indefinitely.
   */
  public int getShowTimeoutMs() {
    return showTimeoutMs;
  }

  /**
   * Sets the playback controls timeout. The playback controls are automatically hidden after this
   * duration of time has elapsed without user input.
   *
   * @param showTimeoutMs The duration in milliseconds. A non-positive value will cause the
   *     controller to remain visible indefinitely.
   */
  public void setShowTimeoutMs(int showTimeoutMs) {
    this.showTimeoutMs = showTimeoutMs;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    attachedToWindow = true;
    // Re-arms from the stored deadline. With hideAtMs 10000 and uptime 12000 the delay is -2000,
    // so the view hides at once; at uptime 7000 the hide is posted for 3000 ms.
    if (hideAtMs != C.TIME_UNSET) {
      long delayMs = hideAtMs - SystemClock.uptimeMillis();
      if (delayMs <= 0) {
        hide();
      } else {
        postDelayed(hideRunnable, delayMs);
      }
    }
    updateAll();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attachedToWindow = false;
    // hideAtMs is left as is so the next attach can restore the pending hide.
    removeCallbacks(hideRunnable);
  }

  // Internal methods.

  private void scheduleHide() {
    // Removing first keeps at most one hide pending, and every call restarts the full timeout.
    removeCallbacks(hideRunnable);
    if (showTimeoutMs > 0) {
      hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
      // While detached, only the deadline is stored; onAttachedToWindow posts it.
      if (attachedToWindow) {
        postDelayed(hideRunnable, showTimeoutMs);
      }
    } else {
      hideAtMs = C.TIME_UNSET;
    }
  }

  private void updateAll() {
    updatePlayPauseButton();
    updateProgress();
    updateVolumeButton();
  }

  private void updatePlayPauseButton() {
    // Skipped while hidden or detached; show() and onAttachedToWindow call updateAll to catch up.
    if (!isVisible() || !attachedToWindow) {
      return;
    }

    boolean playing = isPlaying();
    boolean requestPlayPauseFocus = false;
    if (playButton != null) {
      if (playing) {
        requestPlayPauseFocus |= playing && playButton.isFocused();
        playButton.setImageState(pauseStateSet, false);
      } else {
        requestPlayPauseFocus |= playing && playButton.isFocused();
        playButton.setImageState(playStateSet, false);
      }
    }
    if (requestPlayPauseFocus) {
      requestPlayPauseFocus();
    }
  }

  // Playback states 4 and 1 are ended and idle.
  private boolean isPlaying() {
    return player != null
        && player.getPlaybackState() != Player.STATE_ENDED
        && player.getPlaybackState() != Player.STATE_IDLE
        && player.getPlayWhenReady();
  }

  private void updateVolumeButton() {
    if (!isVisible() || !attachedToWindow) {
      return;
    }

    if (volumeButton != null && player != null) {
      // Any non-positive value shows the mute state.
      if (player.getVolume() <= 0) {
        volumeButton.setImageState(volumeMuteStateSet, true);
      } else {
        volumeButton.setImageState(volumeUnmuteStateSet, true);
      }
    }
  }

  private void updateProgress() {
  }

  private void requestPlayPauseFocus() {
    boolean playing = player != null && player.getPlayWhenReady();
    if (!playing && playButton != null) {
      playButton.requestFocus();
    }
  }

  private final class ComponentListener implements View.OnClickListener,
      SeekBar.OnSeekBarChangeListener, Player.EventListener {

    @Override
    public void onClick(View view) {
      if (player != null) {
        if (playButton == view) {
          if (!isPlaying()) {
            // Both state branches run before the play request below, so they take effect first.
            // The preparer runs only if one has been set.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
              if (preparer != null) {
                preparer.preparePlayback();
              }
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
              controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true);
          } else {
            controlDispatcher.dispatchSetPlayWhenReady(player, false);
          }
        } else if (volumeButton == view) {
          // Toggles between exactly 0.0f and 1.0f, so an earlier level other than 1.0f is not
          // restored on unmute.
          if (player.getVolume() > 0) {
            player.setVolume(0.0f);
          } else {
            player.setVolume(1.0f);
          }
          updateVolumeButton();
        }
      }
      // Every click restarts the hide timer, even when there is no player.
      scheduleHide();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      updateProgress();
      updateVolumeButton();
    }

    @Override
    public void onSeekProcessed() {
      // Do nothing.
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Do nothing.
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Auto-hide is suspended while the seek bar is touched; onStopTrackingTouch restarts the
      // full timeout.
      removeCallbacks(hideRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      scheduleHide();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
      // Do nothing.
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
      // Do nothing.
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      updatePlayPauseButton();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      updateProgress();
      updateVolumeButton();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      // Do nothing.
    }
  }

  private static class TransitionHelper {
    public static void beginShow(final View view, ViewGroup root) {
      Fade fade = new Fade();
      fade.setDuration(300L);
      fade.setInterpolator(new AccelerateDecelerateInterpolator());
      fade.setMode(Fade.IN);
      TransitionManager.beginDelayedTransition(root, fade);

      view.setVisibility(View.VISIBLE);
    }

    private static void beginHide(final View view, ViewGroup root) {
      Fade fade = new Fade();
      fade.setDuration(300L);
      fade.setInterpolator(new AccelerateDecelerateInterpolator());
      fade.setMode(Fade.OUT);
      TransitionManager.beginDelayedTransition(root, fade);
      view.setVisibility(View.GONE);
    }
  }
}
