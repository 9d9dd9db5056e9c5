/*
 * Plays a fixed HLS stream through ExoPlayer after a TeleportSdk instance rewrites its manifest
 * URI, and feeds the SDK's transfer callbacks into a StatView and a ChartView. Each onResume
 * builds and starts a new SDK and then calls startPlayback, and onPause stops that SDK and
 * releases the player. startPlayback builds a new track selector and player each time it runs,
 * from onResume, from the refresh button and after a behind-live-window error. The activity is its
 * own player listener, and only onPlayerError acts.
 */
package com.dorsaren.demo.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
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
import com.dorsaren.demo.ui.PlayerView;
import com.dorsaren.demo.ui.StatView;
import com.dorsaren.demo.ui.custom_peering_graph.ChartView;

public class MainActivity extends AppCompatActivity implements Player.EventListener {


  private StatView statView;
  private ChartView peeringGraph;
  private SimpleExoPlayer player;

  private PlayerView playerView;

  private DefaultTrackSelector trackSelector;
  private TeleportSdk sdk;

  private AppCompatImageButton refreshButton;

  boolean sourceLoaded = false;

  /**
   * Each call makes its own HTTP factory with 8000 ms connect and 16000 ms read timeouts.
   */
  private MediaSource buildMediaSource(Uri uri) {
    DefaultHttpDataSourceFactory dataSourceFactory =  new DefaultHttpDataSourceFactory(
            Util.getUserAgent(this, "Teleport SDK"), 8000, 16000, false);
    String lastPathSegment = uri.getLastPathSegment();

    // The type is chosen by substring of the last path segment, with m3u8 tested first. For
    // example, "video.m3u8" gives HLS and "live.mpd" gives DASH. Any other segment, or no path,
    // returns null.
    if (lastPathSegment != null) {
      if (lastPathSegment.contains("m3u8")) {
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      } else if (lastPathSegment.contains("mpd")) {
        return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(uri);
      }
    }

    return null;
  }

  private void onRefreshClicked(View v) {
    startPlayback();
  }

  /**
   * Joins host and path with the query dropped. For example, host "a.example" and path "/x.m3u8"
   * give "a.example/x.m3u8". A null part becomes the text "null".
   */
  private static String getUriKey(Uri uri) {
    return uri.getHost() + uri.getPath();
  }

  private void initSdk() {
    sdk = new TeleportSdk("YOUR_API_KEY");

    // Unlike a path-only key, equal paths on different hosts get different keys.
    sdk.setEventListener(uri -> getUriKey(uri));

    sdk.setPlayerListener(new PlaybackListener() {
      @Override
      public void onSegment(DownloadStatSegment segment) {
        if (peeringGraph != null) {
          peeringGraph.addSample(StatFactory.summaryFromDownload(segment));
        }

        // Every segment reaches the graph, but only PDN-delivered ones also reach the stat view.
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

      private void showErrorToast(final Throwable error) {
        Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onMessage(String message) {
        Log.i("teleport.MainActivity", "OnServerConnected: " + message);
      }

      @Override
      public void onError(final Throwable error) {
        TeleportLog.error("TeleportSdk", error.toString());
        // The callback may come off the main thread, so the toast is posted to the UI thread.
        MainActivity.this.runOnUiThread(() -> showErrorToast(error));
        error.printStackTrace();
      }

      @Override
      public void onWarning(String message) {
        Log.i("teleport.MainActivity", "OnPeerConnected: " + message);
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
      // A failed start only shows a toast. sdk stays assigned, and startPlayback still calls
      // rewriteManifestUri on it.
      sdk.start();
    } catch (SdkException e) {
      Toast.makeText(this, "TeleportSDK not initialized." + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void startPlayback() {
    Uri uri = Uri.parse("https://stream.demo-provider.example/hls/video.m3u8");

    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    // Set again on every call. It reads the player field lazily, so it follows whichever player is
    // current.
    sdk.setLoaderListener(new LooperBoundSource() {
      @Override
      public float getRate() {
        if (player != null)
          return (player.getBufferedPosition() - player.getCurrentPosition()) / 1000f;
        else
          return 0;
      }

      @Override
      public Looper getLooper() {
        if (player != null)
          return player.getApplicationLooper();
        else
          return null;
      }
    });

    // Each call builds a new track selector and player; the previous player is released first.
    if (player != null) {
      player.release();
    }
    player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
    // The loader listener reads the buffer from the proxy's thread, which this player allows.
    player.setThrowsWhenUsingWrongThread(false);
    player.addListener(this);

    MediaSource mediaSource = buildMediaSource(sdk.rewriteManifestUri(uri));
    playerView.setPlayer(player);
    // The player is new, so playback starts at the stream's default position.
    player.prepare(mediaSource, false, false);
    player.setPlayWhenReady(true);
    sourceLoaded = true;
  }

  private boolean isHttpError(ExoPlaybackException exception) {
    if (exception.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    // The search starts from getCause(), and only for exceptions of type TYPE_SOURCE.
    Throwable cause = exception.getCause();
    while (cause != null) {
      if (cause instanceof HttpDataSource.HttpDataSourceException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  private void showHttpError() {
    Toast.makeText(this, "Http source error", Toast.LENGTH_SHORT).show();
  }

  private boolean isBehindLiveWindow(ExoPlaybackException exception) {
    if (exception.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    // Same search as isHttpError, looking for BehindLiveWindowException instead.
    Throwable cause = exception.getCause();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {

  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

  }

  @Override
  public void onRepeatModeChanged(int playbackState) {

  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

  }

  @Override
  public void onPositionDiscontinuity(int reason) {

  }

  @Override
  public void onSeekProcessed() {

  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    // Behind-live-window is tested first; an error matching both restarts playback without the
    // HTTP toast.
    if (isBehindLiveWindow(e)) {
      startPlayback();
    } else if (isHttpError(e)) {
      showHttpError();
    }
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.PlayerTheme);
    setContentView(R.layout.activity_main);
    // The status bar color is set only on API 23 and above.
    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));
    }

    statView = findViewById(R.id.statView);
    peeringGraph = findViewById(R.id.peering_graph_view);

    playerView = findViewById(R.id.playerView);
    refreshButton = findViewById(R.id.refreshButton);

    refreshButton.setOnClickListener(v -> onRefreshClicked(v));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new SDK is built on every resume, paired with the stop in onPause.
    initSdk();
    startPlayback();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (sdk != null) {
      sdk.stop();
    }

    // The field is not cleared here, and startPlayback releases it again before building the next
    // player.
    if (player != null) {
      player.release();
    }
  }

}
