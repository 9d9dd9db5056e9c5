package com.dorsaren.demo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.d.l;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.b_2;
import com.google.android.exoplayer2.i.c.d;
import com.google.android.exoplayer2.i.d.j;
import com.google.android.exoplayer2.i.i;
import com.google.android.exoplayer2.i.k;
import com.google.android.exoplayer2.i.s;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.k.g;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.e;
import com.google.android.exoplayer2.m.ae;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.ui.c_2;
import com.google.android.exoplayer2.y;
import com.google.android.exoplayer2.z;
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

/**
 * Hosts the player and one track button per renderer, and routes SDK statistics into statView and
 * peeringGraph.
 */
public class DebugActivity extends Activity
        implements View.OnClickListener, c_2.b_2, y {

  private k mediaSource;
  private com.google.android.exoplayer2.k.c_2 trackSelector;
  private com.google.android.exoplayer2.k.c_2.c_3 trackSelectorParameters;
  private ag player;
  private StatView statView;
  private ChartView peeringGraph;
  private PlayerView playerView;

  private l releasable;
  private s lastTrackGroups;

  private LinearLayout controlsRoot;

  private TextView debugText;

  private e.a_2 dataSourceFactory;

  private int windowIndex;
  private long positionMs;
  private boolean autoPlay;
  private com.google.android.exoplayer2.ui.a_2 playbackHelper;

  TeleportSdk sdk;

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built before initPlayer runs, because buildMediaSource reads this factory.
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

    // The SDK must exist first: initPlayer passes the manifest through sdk.rewriteManifestUri.
    initTeleportSdk();
    // Runs before the state restore below, so it sees field defaults: windowIndex 0 and positionMs
    // 0, which count as a saved start position.
    initPlayer();

    if (savedInstanceState != null) {
      trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
      autoPlay = savedInstanceState.getBoolean("auto_play");
      windowIndex = savedInstanceState.getInt("window");
      positionMs = savedInstanceState.getLong("position");
    } else {
      trackSelectorParameters = new com.google.android.exoplayer2.k.c_2.d().a();
      clearStartPosition();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart/onStop and onResume/onPause use the same ae.a threshold with opposite tests, so each
    // initPlayer path has a matching releasePlayer path; change both pairs together.
    if (ae.a > 23) {
      initPlayer();
      if (playerView != null) {
        playerView.c();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Also rebuilds whenever the player is null, whatever ae.a says.
    if (ae.a <= 23 || player == null) {
      initPlayer();
      if (playerView != null) {
        playerView.c();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (ae.a <= 23) {
      if (playerView != null) {
        playerView.d();
      }
      releasePlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (ae.a > 23) {
      if (playerView != null) {
        playerView.d();
      }
      releasePlayer();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Refresh from the live player first; otherwise the values saved below are whatever was last
    // copied.
    updateTrackSelectorParameters();
    updateStartPosition();
    // These keys must match the reads in onCreate.
    outState.putParcelable("track_selector_parameters", trackSelectorParameters);
    outState.putBoolean("auto_play", autoPlay);
    outState.putInt("window", windowIndex);
    outState.putLong("position", positionMs);
  }

  // Activity input

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array returns without starting playback or finishing.
    if (grantResults.length == 0) {
      return;
    }
    // Only the first permission's result decides.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initPlayer();
    } else {
      showToastResource(R.string.storage_permission_denied);
      finish();
    }
  }

  // PlaybackPreparer implementation

  @Override
  public void a() {
    initPlayer();
  }

  // PlayerControlView.VisibilityListener implementation

  @Override
  public void a(int visibility) {
    controlsRoot.setVisibility(visibility);
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
    // Only the track buttons inside controlsRoot reach here; their tag holds the renderer index
    // set in updateTrackSelectionButtons.
    if (view.getParent() == controlsRoot) {
      com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo = trackSelector.c();
      if (mappedTrackInfo != null) {
        CharSequence title = ((Button) view).getText();
        int rendererIndex = (int) view.getTag();
        int rendererType = mappedTrackInfo.a(rendererIndex);
        // Track types: 1 is audio, 2 is video
        boolean allowAdaptiveSelections =
                rendererType == 2
                        || (rendererType == 1
                        && mappedTrackInfo.d(2)
                        == 0);
        Pair<AlertDialog, TrackSelectionView> dialogPair =
                TrackSelectionView.a(this, title, trackSelector, rendererIndex);
        dialogPair.second.setShowDisableOption(true);
        dialogPair.second.setAllowAdaptiveSelections(allowAdaptiveSelections);
        dialogPair.first.show();
      }
    }
  }

  // Internal methods

  private k buildMediaSource(Uri uri) {
    // A null extension leaves the type to ae.a's reading of the URI alone.
    return buildMediaSource(uri, null);
  }

  private k buildMediaSource(Uri uri, String overrideExtension) {
    // Any code other than 0, 2 or 3 throws, code 1 included.
    int type = ae.a(uri, overrideExtension);
    switch (type) {
      case 0: // DASH
        return new d.c_2(dataSourceFactory).a(new com.google.android.exoplayer2.i.c.a.c_2()).a(uri);
      case 2: // HLS
        return new j.a_2(dataSourceFactory).a(new com.google.android.exoplayer2.i.d.a.a_2()).a(uri);
      case 3: // other
        return new i.a_2(dataSourceFactory).a(uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }


  private e.a_2 buildDataSourceFactory() {
    return new com.google.android.exoplayer2.l.l(
            ae.a(this, "Tlprt"), 8000, 16000, false);
  }

  private void showToastResource(int messageId) {
    showToast(getString(messageId));
  }

  private static boolean isSourceError(i_2 exception) {
    // Only exceptions whose a field is 0 qualify; the whole cause chain from a() is then searched
    // for a b_2.
    if (exception.a != 0) {
      return false;
    }
    Throwable cause = exception.a();
    while (cause != null) {
      if (cause instanceof b_2) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  private void initTeleportSdk() {
    sdk = new TeleportSdk("YOUR_API_KEY");

    sdk.setLoaderListener(new LooperBoundSource() {
      @Override
      public float getRate() {
        // Example: 15000 and 5000 give 10.0. Returns 0 while no player exists, such as between
        // releasePlayer and the next initPlayer.
        if (player != null)
          return (player.G() - player.s()) / 1000f;
        else
          return 0;
      }
    });

    // Uses the path alone, so URIs that differ only in host or query map to the same string.
    sdk.setEventListener(Uri::getPath);

    sdk.setPlayerListener(new PlaybackListener() {
      @Override
      public void onSegment(DownloadStatSegment segment) {
        if (peeringGraph != null) {
          peeringGraph.addSample(StatFactory.summaryFromDownload(segment));
        }

        // The graph gets every segment; the stat list only PDN ones.
        if (statView != null && segment.getResult().getTimings() == DeliveryType.PDN) {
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
        // Any mode other than FULL is switched straight back to FULL.
        if (mode != P2pMode.FULL) {
          if (sdk != null) {
            sdk.setMode(P2pMode.FULL);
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

    try {
      // A failed start only shows a toast; onCreate still goes on to initPlayer with this sdk.
      sdk.start();
    } catch (SdkException e) {
      Toast.makeText(this, "TeleportSDK not initialized." + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void initPlayer() {
    // A non-null player is reused: only the position and preparation steps below run again, with
    // the same mediaSource.
    if (player == null) {
      Uri.parse("https://cdn10.tv-provider.example/dash-live11/streams/channel/channeldash.mpd?e=1552462700");
      Uri altCdn2 = Uri.parse("http://edge3.tv-provider.example/dash-live11/streams/channel/channeldash.mpd?e=1552462700");
      com.google.android.exoplayer2.k.a_2.a_3 trackSelectionFactory = new com.google.android.exoplayer2.k.a_2.a_3();
      // The player loads the URI returned by the SDK, not altCdn2 itself.
      mediaSource = buildMediaSource(sdk.rewriteManifestUri(altCdn2));
      h_2 renderersFactory = new h_2(this, 1);
      trackSelector = new com.google.android.exoplayer2.k.c_2(trackSelectionFactory);

      // Reset so the first track callback from this new player re-runs the unsupported-track
      // checks.
      lastTrackGroups = null;
      player = k_2.a(this, renderersFactory, trackSelector);

      player.a(new PlayerEventListener());
      player.a(autoPlay);
      player.a(new com.google.android.exoplayer2.m.i(trackSelector));
      playerView.setPlayer(player);
      playerView.setPlaybackPreparer(this);

      playbackHelper = new com.google.android.exoplayer2.ui.a_2(player, debugText);
      playbackHelper.b();
    }
    // -1 is the no-saved-position marker set by clearStartPosition; the second argument below is
    // true exactly when it is set.
    boolean haveStartPosition = windowIndex != -1;
    if (haveStartPosition) {
      player.a(windowIndex, positionMs);
    }
    player.a(mediaSource, !haveStartPosition, false);
    player.a(true);
    updateTrackSelectionButtons();
  }

  private void releasePlayer() {
    if (player != null) {
      // Capture selections and position before the player is released and nulled; both update
      // methods do nothing once player or trackSelector is null.
      updateTrackSelectorParameters();
      updateStartPosition();
      playbackHelper.c();
      playbackHelper = null;
      player.F();
      player = null;
      mediaSource = null;
      trackSelector = null;
    }
    // Runs whether or not a player existed.
    releaseHelper();
  }

  private void releaseHelper() {
    if (releasable != null) {
      releasable.c();
      releasable = null;
    }
  }

  private void updateTrackSelectorParameters() {
    if (trackSelector != null) {
      trackSelectorParameters = trackSelector.a();
    }
  }

  private void updateStartPosition() {
    if (player != null) {
      autoPlay = player.k();
      windowIndex = player.q();
      // A negative position is stored as 0.
      positionMs = Math.max(0, player.y());
    }
  }

  private void clearStartPosition() {
    autoPlay = true;
    // initPlayer checks only windowIndex; positionMs is read only when windowIndex is not -1.
    windowIndex = -1;
    positionMs = -9223372036854775807L;
  }

  // User controls

  private void updateTrackSelectionButtons() {
    // Cleared first so repeated calls never duplicate buttons; with no player the row stays empty.
    controlsRoot.removeAllViews();
    if (player == null) {
      return;
    }
    com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo = trackSelector.c();
    if (mappedTrackInfo == null) {
      return;
    }
    for (int i = 0; i < mappedTrackInfo.a(); i++) {
      s trackGroups = mappedTrackInfo.b(i);
      // Renderers with no track groups get no button.
      if (trackGroups.b != 0) {
        Button button = new Button(this);
        int label;
        switch (player.b(i)) {
          case 1:
            label = R.string.exo_track_selection_title_audio;
            break;
          case 2:
            label = R.string.exo_track_selection_title_video;
            break;
          case 3:
            label = R.string.exo_track_selection_title_text;
            break;
          default:
            // Other renderer types are skipped and the created button is dropped.
            continue;
        }
        button.setText(label);
        // onClick reads this tag back as the renderer index.
        button.setTag(i);
        button.setOnClickListener(this);
        controlsRoot.addView(button);
      }
    }
  }

  private void showControls() {
    controlsRoot.setVisibility(View.VISIBLE);
  }

  private class PlayerEventListener implements z.a_2 {

    @Override
    public void a(s trackGroups, g trackSelections) {
      updateTrackSelectionButtons();
      // Identity check: the unsupported-track toasts show once per new track group object, not on
      // every callback.
      if (trackGroups != lastTrackGroups) {
        com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo != null) {
          if (mappedTrackInfo.d(2)
                  == 1) {
            showToastResource(R.string.error_unsupported_video);
          }
          if (mappedTrackInfo.d(1)
                  == 1) {
            showToastResource(R.string.error_unsupported_audio);
          }
        }
        lastTrackGroups = trackGroups;
      }
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
      // State 4 brings the controls back.
      if (playbackState == 4) {
        showControls();
      }
      updateTrackSelectionButtons();
    }

    @Override
    public void a(i_2 e) {
      // A source error drops the saved position and reinitializes; because player is still
      // non-null, the existing player is prepared again without a start position.
      if (isSourceError(e)) {
        clearStartPosition();
        initPlayer();
      } else {
        updateStartPosition();
        updateTrackSelectionButtons();
        showControls();
      }
    }

    @Override
    public void b(int reason) {
      // Position is recorded only while j() returns non-null.
      if (player.j() != null) {
        updateStartPosition();
      }
    }
  }
}
