package com.dorsaren.demo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.Locale;

/**
 * Lists one row per track of the renderer at rendererIndex, each labelled with its resolution and
 * bitrate.
 */
public class CustomTrackSelectionView extends LinearLayout {

  private final int selectableItemBackgroundRes;
  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;

  private boolean allowAdaptiveSelections;

  private DefaultTrackSelector selector;
  private int rendererIndex;
  private TrackGroupArray trackGroups;

  private CheckedTextView[][] checkedTextViews;

  /** Creates a new instance. */
  public CustomTrackSelectionView(Context context) {
    this(context, null);
  }

  /** Creates a new instance. */
  public CustomTrackSelectionView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /** Creates a new instance. */
  public CustomTrackSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Reads the theme's selectableItemBackground so every row gets the platform press highlight.
    // The id is 0 if the theme defines none, and the TypedArray must be recycled once read.
    TypedArray attributeArray = context.getTheme().obtainStyledAttributes(
        new int[] {android.R.attr.selectableItemBackground});
    selectableItemBackgroundRes = attributeArray.getResourceId(0, 0);
    attributeArray.recycle();
    inflater = LayoutInflater.from(context);
    clickListener = new TrackClickListener();
  }

  private void onItemClick(View v) {
  }

  /**
   * Hands in the track selector and the index of the renderer whose tracks are listed, and builds
   * the rows.
   *
   * @param selector The track selector.
   * @param rendererIndex The index of the renderer.
   */
  public void init(DefaultTrackSelector selector, int rendererIndex) {
    this.selector = selector;
    this.rendererIndex = rendererIndex;
    updateTrackViews();
  }

  private void updateTrackViews() {
    // Remove previous rows.
    for (int i = (getChildCount() - 1); i >= 0; i--) {
      removeViewAt(i);
    }

    // Initialize with current track selection state; before init there is nothing to list.
    if (selector == null) {
      return;
    }
    trackGroups = selector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
    selector.getParameters();
    // This array is jagged: one inner array per group, sized to that group's track count.
    checkedTextViews = new CheckedTextView[trackGroups.length][];
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            checkedTextViews[groupIndex] = new CheckedTextView[group.length];
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
              // With attachToRoot false, the row takes this view's layout params but is not added
              // to it by the inflate call.
              CheckedTextView trackView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, this, false);
                trackView.setBackgroundResource(selectableItemBackgroundRes);
                trackView.setText(describeFormat(group.getFormat(trackIndex)));
                checkedTextViews[groupIndex][trackIndex] = trackView;
                addView(trackView);
            }
        }
    }

    /**
     * Resolution comes first, then bitrate. An unknown part becomes an empty string but keeps its
     * separator, so a missing resolution gives " , 2.50 Mbps".
     */
    private String describeFormat(Format format) {
      String bitrate = buildBitrateString(format);
      String resolution = buildResolutionString(format);
      return TextUtils.join(" , ", new String[]{resolution, bitrate});
    }

    private String buildResolutionString(Format format) {
        // If either dimension is -1 the result is empty; 1920 and 1080 give "1920x1080".
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                ? "" : String.format(Locale.getDefault(), "%dx%d", format.width, format.height);
    }

    private String buildBitrateString(Format format) {
        // Float division by 1,000,000 with two decimals: 2500000 gives "2.50 Mbps". The default
        // locale may print a comma as the decimal separator.
        return format.bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.getDefault(), "%1$.2f Mbps", format.bitrate / 1000000f);
    }


    /**
   * Sets whether adaptive selections (consisting of more than one track) are allowed, rebuilding
   * the track views when the value changes.
   *
   * @param allowAdaptiveSelections Whether adaptive selection is enabled.
   */
  public void setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
    // Rebuilds only when the value changes; before init the rebuild lists nothing.
    if (this.allowAdaptiveSelections != allowAdaptiveSelections) {
      this.allowAdaptiveSelections = allowAdaptiveSelections;
      updateTrackViews();
    }
  }

  // Internal classes.

  private class TrackClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      onItemClick(view);
    }
  }
}
