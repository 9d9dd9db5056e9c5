package com.dorsaren.demo.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dorsaren.demo.R;
import com.dorsaren.demo.StatAdapter;
import com.dorsaren.demo.transfer.TransferKind;
import com.dorsaren.demo.transfer.TransferRequest;

/**
 * Shows transfer entries from StatAdapter in a RecyclerView taken from stat_layout.
 */
public class StatView extends LinearLayoutCompat {

  private StatAdapter adapter;
  private RecyclerView recyclerView;

  /**
   * Creates a new stat view.
   *
   * @param context The context.
   */
  public StatView(Context context) {
    this(context, null);
  }

  /**
   * Creates a new stat view.
   *
   * @param context The context.
   * @param attrs   The attributes for the view, or null.
   */
  public StatView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Creates a new stat view.
   *
   * @param context  The context.
   * @param attrs    The attributes for the view, or null.
   * @param defStyle An attribute in the current theme that contains a
   *                 reference to a style resource that supplies default values for
   *                 the view. Can be 0 to not look for defaults.
   */
  public StatView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater.from(context).inflate(R.layout.stat_layout, this);
    adapter = new StatAdapter(new ArrayMap<>());

    recyclerView = findViewById(R.id.recycler);
    // If the layout has no recycler, add and remove calls still update the adapter, but nothing
    // displays it.
    if (recyclerView != null) {
      LinearLayoutManager llm = new LinearLayoutManager(context, attrs, defStyle, 0) {
        @Override
        public boolean canScrollVertically() {
          return false;
        }
      };
      recyclerView.setLayoutManager(llm);
      recyclerView.setAdapter(adapter);
      recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
  }

  /**
   * post() runs the add on the UI thread, so callers may use any thread. Adds and removes apply in
   * the order they were posted.
   */
  public void postStat(final TransferRequest transferRequest) {
    post(() -> addStat(transferRequest));
  }

  private void addStat(TransferRequest transferRequest) {
    if (adapter != null) {
      adapter.updateStat(transferRequest);
    }
  }

  public void postRemoveStat(final String id) {
    post(() -> removeStat(id));
  }

  private void removeStat(String id) {
    if (adapter != null) {
      adapter.removeStat(id);
    }
  }

  /**
   * The add goes through two posts, so a CDN entry lands one message later than a postStat call
   * made at the same moment.
   */
  public void postCdnDownloadStat(final String id) {
    post(() -> addCdnDownloadStat(id));
  }

  private void addCdnDownloadStat(String id) {
    if (adapter != null) {
      // A CDN_DOWNLOAD entry is created with both numeric fields set to 0.
      TransferRequest transferRequest = new TransferRequest(id, TransferKind.CDN_DOWNLOAD, 0, 0);
      postStat(transferRequest);
    }
  }
}
