package com.dorsaren.demo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows the player's video on a surface, with the project's {@link PlaybackControlView} on top.
 */
public class PlayerView extends FrameLayout {

  private final SurfaceView surfaceView;
  private final PlaybackControlView controlView;
  private SimpleExoPlayer player;

  public PlayerView(Context context) {
    this(context, null);
  }

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    surfaceView = new SurfaceView(context);
    addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    controlView = new PlaybackControlView(context);
    addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Gives the player to the video surface and to the controls; the previous player lets go of the
   * surface.
   */
  public void setPlayer(SimpleExoPlayer player) {
    if (this.player == player) {
      return;
    }
    if (this.player != null) {
      this.player.clearVideoSurfaceView(surfaceView);
    }
    this.player = player;
    if (player != null) {
      player.setVideoSurfaceView(surfaceView);
    }
    controlView.setPlayer(player);
  }

  /**
   * A tap on the video shows the hidden controls, or hides the shown ones.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    }
    if (controlView.isVisible()) {
      controlView.hide();
    } else {
      controlView.show();
    }
    return true;
  }
}
