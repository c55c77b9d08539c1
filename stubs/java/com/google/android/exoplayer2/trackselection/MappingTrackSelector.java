// Stand-in for ExoPlayer's MappingTrackSelector (not served on Maven Central).
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector {
}
