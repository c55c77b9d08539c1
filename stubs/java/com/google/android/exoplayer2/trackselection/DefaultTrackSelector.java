// Stand-in for ExoPlayer's DefaultTrackSelector (not served on Maven Central).
package com.google.android.exoplayer2.trackselection;

/**
 * Selects no tracks, unlike ExoPlayer's; it only holds the factory.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
  private final TrackSelection.Factory adaptiveTrackSelectionFactory;

  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }

  public TrackSelection.Factory getAdaptiveTrackSelectionFactory() {
    return adaptiveTrackSelectionFactory;
  }
}
