/*
 * Plays one DASH stream through ExoPlayer after a TeleportSdk instance rewrites its manifest URI,
 * and shows the SDK's transfer callbacks in a StatView and a ChartView. onCreate builds the HTTP
 * data source factory, starts the SDK and creates the player. After that, the lifecycle pairs
 * create or re-prepare the player and release it, choosing the pair by API level. Releasing stores
 * the window, position and play-when-ready flag so the next initPlayer resumes from them. A row of
 * per-renderer buttons opens track selection dialogs, and PlayerEventListener rebuilds that row,
 * warns about unsupported tracks and reinitializes after falling behind a live window.
 */
package com.dorsaren.demo.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.dorsaren.core.SdkException;
import com.dorsaren.core.TeleportSdk;
import com.dorsaren.callback.LooperBoundSource;
import com.dorsaren.delivery.DeliveryType;
import com.dorsaren.delivery.PlaybackListener;
import com.dorsaren.model.P2pMode;
import com.dorsaren.core.model.stats.DownloadRecord;
import com.dorsaren.core.model.stats.DownloadStatSegment;
import com.dorsaren.a.util.TeleportLog;
import com.dorsaren.demo.R;
import com.dorsaren.demo.StatFactory;
import com.dorsaren.demo.ui.StatView;
import com.dorsaren.demo.ui.custom_peering_graph.ChartView;

public class DebugActivity extends Activity
        implements View.OnClickListener, PlayerControlView.VisibilityListener, PlaybackPreparer {

  private MediaSource mediaSource;
  private DefaultTrackSelector trackSelector;
  /**
   * Copied from the track selector on release and on save, and kept across recreation in the
   * instance state bundle.
   */
  private DefaultTrackSelector.Parameters trackSelectorParameters;
  private SimpleExoPlayer player;
  private StatView statView;
  private ChartView peeringGraph;
  private PlayerView playerView;

  private FrameworkMediaDrm mediaDrm;
  /**
   * Track groups last checked for unsupported formats, so the warning toasts appear once per new
   * TrackGroupArray.
   */
  private TrackGroupArray lastTrackGroups;

  private LinearLayout controlsRoot;

  private TextView debugText;

  private DataSource.Factory dataSourceFactory;

  /**
   * Resume point read by initPlayer; C.INDEX_UNSET here means start from the stream's default
   * position.
   */
  private int windowIndex;
  private long positionMs;
  private boolean autoPlay;
  private DebugTextViewHelper playbackHelper;

  /**
   * Created and started in onCreate and stopped in onDestroy, so it outlives the player's release
   * and recreation in onPause or onStop.
   */
  TeleportSdk sdk;

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before initPlayer, because buildMediaSource hands this factory to every media
    // source factory.
    dataSourceFactory = buildDataSourceFactory();
    setContentView(R.layout.player_activity);
    statView = findViewById(R.id.statView);
    peeringGraph = findViewById(R.id.peering_graph_view);
    View rootView = findViewById(R.id.root);
    rootView.setOnClickListener(this);
    controlsRoot = findViewById(R.id.controls_root);
    debugText = findViewById(R.id.debug_text_view);

    playerView = findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();

    // The SDK must exist first, because initPlayer passes the manifest URI through
    // sdk.rewriteManifestUri.
    initTeleportSdk();
    initPlayer();

    // initPlayer has already run with the field defaults (window 0, position 0, autoPlay false).
    // The values set here take effect at the next initPlayer call, from onStart above API 23 and
    // from onResume otherwise.
    if (savedInstanceState != null) {
      trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
      autoPlay = savedInstanceState.getBoolean("auto_play");
      windowIndex = savedInstanceState.getInt("window");
      positionMs = savedInstanceState.getLong("position");
    } else {
      trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
      clearStartPosition();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart/onStop and onResume/onPause use the same Util.SDK_INT threshold with opposite tests, so each
    // initPlayer path has a matching releasePlayer path; change both pairs together.
    if (Util.SDK_INT > 23) {
      initPlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Also rebuilds whenever the player is null, whatever Util.SDK_INT says.
    if (Util.SDK_INT <= 23 || player == null) {
      initPlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (Util.SDK_INT <= 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The SDK started in onCreate stops here.
    sdk.stop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Refreshes the fields from a live player. If releasePlayer has already run, the values it
    // captured are written instead.
    updateTrackSelectorParameters();
    updateStartPosition();
    outState.putParcelable("track_selector_parameters", trackSelectorParameters);
    outState.putBoolean("auto_play", autoPlay);
    outState.putInt("window", windowIndex);
    outState.putLong("position", positionMs);
  }

  // Activity input

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array, as for a cancelled request, changes nothing.
    if (grantResults.length == 0) {
      return;
    }
    // Only the first result is checked, so a single permission request is assumed.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initPlayer();
    } else {
      showToastResource(R.string.storage_permission_denied);
      finish();
    }
  }

  // PlaybackPreparer implementation

  @Override
  public void preparePlayback() {
    // PlayerView calls this when play is pressed while the player is idle, such as after an error,
    // and initPlayer then prepares the existing player again.
    initPlayer();
  }

  // PlayerControlView.VisibilityListener implementation

  @Override
  public void onVisibilityChange(int visibility) {
    // Keeps the track button row shown or hidden together with the player's own controller.
    controlsRoot.setVisibility(visibility);
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
    // Only the track buttons added by updateTrackSelectionButtons have controlsRoot as parent, so
    // clicks on the root view do nothing.
    if (view.getParent() == controlsRoot) {
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
      if (mappedTrackInfo != null) {
        CharSequence title = ((Button) view).getText();
        // The tag is the renderer index stored by updateTrackSelectionButtons.
        int rendererIndex = (int) view.getTag();
        int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
        // Adaptive choice is offered for a video renderer, or for an audio renderer when there are
        // no video tracks. For an audio renderer beside a video track, this is false.
        boolean allowAdaptiveSelections =
                rendererType == C.TRACK_TYPE_VIDEO
                        || (rendererType == C.TRACK_TYPE_AUDIO
                        && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
        // The dialog applies its choice straight to trackSelector.
        new TrackSelectionDialogBuilder(this, title, trackSelector, rendererIndex)
                .setShowDisableOption(true)
                .setAllowAdaptiveSelections(allowAdaptiveSelections)
                .build().show();
      }
    }
  }

  // Internal methods

  private MediaSource buildMediaSource(Uri uri) {
    // A null extension leaves the type to Util.inferContentType's reading of the URI alone.
    return buildMediaSource(uri, null);
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    // Any type other than DASH, HLS or other throws, SmoothStreaming included.
    int type = Util.inferContentType(uri, overrideExtension);
    switch (type) {
      case C.TYPE_DASH:
        // All three factories share dataSourceFactory, so they use the same user agent and
        // timeouts.
        return new DashMediaSource.Factory(dataSourceFactory).setManifestParser(new DashManifestParser()).createMediaSource(uri);
      case C.TYPE_HLS:
        return new HlsMediaSource.Factory(dataSourceFactory).setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory()).createMediaSource(uri);
      case C.TYPE_OTHER:
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }


  private DataSource.Factory buildDataSourceFactory() {
    // 8000 ms connect and 16000 ms read timeouts, with redirects between http and https refused.
    return new DefaultHttpDataSourceFactory(
            Util.getUserAgent(this, "Tlprt"), 8000, 16000, false);
  }

  private void showToastResource(int messageId) {
    showToast(getString(messageId));
  }

  private static boolean isBehindLiveWindow(ExoPlaybackException exception) {
    // Only exceptions whose type is TYPE_SOURCE qualify; the whole cause chain from
    // getSourceException() is then searched for a BehindLiveWindowException.
    if (exception.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = exception.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  private void initTeleportSdk() {
    sdk = new TeleportSdk("YOUR_API_KEY");

    // Reports buffered-ahead time in seconds. For example, buffered 12500 ms with current position
    // 10000 ms gives 2.5. Between releasePlayer and the next initPlayer it reports 0.
    sdk.setLoaderListener(new LooperBoundSource() {
      @Override
      public float getRate() {
        if (player != null)
          return (player.getBufferedPosition() - player.getCurrentPosition()) / 1000f;
        else
          return 0;
      }
    });

    // Keys each URI by its path alone, so equal paths on different hosts or with different queries
    // share a key.
    sdk.setEventListener(Uri::getPath);

    sdk.setPlayerListener(new PlaybackListener() {
      @Override
      public void onSegment(DownloadStatSegment segment) {
        // Every segment reaches the graph, but only PDN-delivered ones also reach the stat view.
        if (peeringGraph != null) {
          peeringGraph.addSample(StatFactory.summaryFromDownload(segment));
        }

        if (statView != null && segment.getResult().getDeliveryType() == DeliveryType.PDN) {
          statView.postStat(StatFactory.fromDownload(segment));
        }
      }

      @Override
      public void onData(DownloadRecord record) {
        if (peeringGraph != null) {
          peeringGraph.addSample(StatFactory.summaryFromUpload(record));
        }

        if (statView != null) {
          statView.postStat(StatFactory.fromUpload(record));
        }
      }

      @Override
      public void onState(P2pMode mode) {
        // Whenever the SDK reports another mode, it is set back to FULL.
        if (mode != P2pMode.FULL) {
          if (sdk != null) {
            sdk.setP2pMode(P2pMode.FULL);
          }
        }
      }

      @Override
      public void onMessage(String message) {

      }
      
      @Override
      public void onError(final Throwable error) {
        TeleportLog.error("MainActivity", error.getMessage());
        DebugActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
          }
        });
        error.printStackTrace();
      }

      @Override
      public void onWarning(String message) {
        if (statView != null) {
          statView.postCdnDownloadStat(message);
        }
      }

      @Override
      public void onDebug(String message) {
        if (statView != null) {
          statView.postRemoveStat(message);
        }
      }
    });

    // A failed start only shows a toast. sdk stays assigned, and initPlayer still calls
    // rewriteManifestUri on it.
    try {
      sdk.start();
    } catch (SdkException e) {
      Toast.makeText(this, "TeleportSDK not initialized." + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void initPlayer() {
    // A player already present is kept and only re-prepared below, which is what onStart,
    // preparePlayback and the behind-live-window path rely on.
    if (player == null) {
      Uri.parse("https://cdn10.tv-provider.example/dash-live11/streams/channel/channeldash.mpd?e=1552462700");
      Uri altCdn2 = Uri.parse("http://edge3.tv-provider.example/dash-live11/streams/channel/channeldash.mpd?e=1552462700");
      AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
      mediaSource = buildMediaSource(sdk.rewriteManifestUri(altCdn2));
      // EXTENSION_RENDERER_MODE_ON adds extension renderers when they are present, after the
      // built-in ones.
      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
      trackSelector = new DefaultTrackSelector(trackSelectionFactory);

      // Reset so the first onTracksChanged of the new player always runs the support checks.
      lastTrackGroups = null;
      player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();

      player.addListener(new PlayerEventListener());
      player.setPlayWhenReady(autoPlay);
      player.addAnalyticsListener(new EventLogger(trackSelector));
      playerView.setPlayer(player);
      playerView.setPlaybackPreparer(this);

      playbackHelper = new DebugTextViewHelper(player, debugText);
      playbackHelper.start();
    }
    // C.INDEX_UNSET is the no-saved-position marker set by clearStartPosition; the second argument
    // below is true exactly when it is set.
    boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
    // Example: a saved window 0 and position 42000 seeks there, and prepare with resetPosition
    // false keeps that point. With C.INDEX_UNSET there is no seek, and prepare resets to the
    // default position.
    if (haveStartPosition) {
      player.seekTo(windowIndex, positionMs);
    }
    player.prepare(mediaSource, !haveStartPosition, false);
    player.setPlayWhenReady(autoPlay);
    // Track info is often not mapped yet at this point, and onTracksChanged rebuilds the row once
    // it is.
    updateTrackSelectionButtons();
  }

  private void releasePlayer() {
    // The two snapshots must run before player and trackSelector are set to null, since both read
    // from them.
    if (player != null) {
      updateTrackSelectorParameters();
      updateStartPosition();
      playbackHelper.stop();
      playbackHelper = null;
      player.release();
      player = null;
      mediaSource = null;
      trackSelector = null;
    }
    // Runs even when no player exists.
    releaseMediaDrm();
  }

  private void releaseMediaDrm() {
    if (mediaDrm != null) {
      mediaDrm.release();
      mediaDrm = null;
    }
  }

  private void updateTrackSelectorParameters() {
    if (trackSelector != null) {
      trackSelectorParameters = trackSelector.getParameters();
    }
  }

  private void updateStartPosition() {
    if (player != null) {
      autoPlay = player.getPlayWhenReady();
      windowIndex = player.getCurrentWindowIndex();
      // Negative positions are clamped to 0 before being stored.
      positionMs = Math.max(0, player.getContentPosition());
    }
  }

  private void clearStartPosition() {
    // A fresh start plays as soon as it is ready.
    autoPlay = true;
    // initPlayer checks only windowIndex; positionMs is read only when windowIndex is not
    // C.INDEX_UNSET.
    windowIndex = C.INDEX_UNSET;
    positionMs = C.TIME_UNSET;
  }

  // User controls

  private void updateTrackSelectionButtons() {
    // The row is emptied first, so it is left blank on both early returns.
    controlsRoot.removeAllViews();
    if (player == null) {
      return;
    }
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo == null) {
      return;
    }
    // One button per renderer that has track groups, labelled by renderer type.
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
      if (trackGroups.length != 0) {
        Button button = new Button(this);
        int label;
        switch (player.getRendererType(i)) {
          case C.TRACK_TYPE_AUDIO:
            label = R.string.exo_track_selection_title_audio;
            break;
          case C.TRACK_TYPE_VIDEO:
            label = R.string.exo_track_selection_title_video;
            break;
          case C.TRACK_TYPE_TEXT:
            label = R.string.exo_track_selection_title_text;
            break;
          default:
            // Renderers other than audio, video and text get no button. This continue moves on to
            // the next renderer and drops the Button just made.
            continue;
        }
        button.setText(label);
        button.setTag(i);
        button.setOnClickListener(this);
        controlsRoot.addView(button);
      }
    }
  }

  private void showControls() {
    controlsRoot.setVisibility(View.VISIBLE);
  }

  /**
   * Forwards player events to the track buttons, to unsupported-format toasts and to restart or
   * resume handling.
   */
  private class PlayerEventListener implements Player.EventListener {

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      updateTrackSelectionButtons();
      // A reference comparison, so only a new TrackGroupArray instance triggers the checks.
      if (trackGroups != lastTrackGroups) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                  == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            showToastResource(R.string.error_unsupported_video);
          }
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                  == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            showToastResource(R.string.error_unsupported_audio);
          }
        }
        lastTrackGroups = trackGroups;
      }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Controls are forced visible at the end of playback, and the button row is rebuilt on every
      // state change.
      if (playbackState == Player.STATE_ENDED) {
        showControls();
      }
      updateTrackSelectionButtons();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
      // A behind-live-window error drops the saved position and reinitializes; because player is
      // still non-null, the existing player is prepared again without a start position.
      if (isBehindLiveWindow(e)) {
        clearStartPosition();
        initPlayer();
      } else {
        // Saves the current position so that a later initPlayer, such as from preparePlayback,
        // resumes where the error occurred.
        updateStartPosition();
        updateTrackSelectionButtons();
        showControls();
      }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      // Position is recorded only while getPlayerError() returns non-null.
      if (player.getPlayerError() != null) {
        updateStartPosition();
      }
    }
  }
}
