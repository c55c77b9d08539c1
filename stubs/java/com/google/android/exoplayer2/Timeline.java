// Stand-in for ExoPlayer's Timeline (not served on Maven Central): the windows of the prepared media.
package com.google.android.exoplayer2;

public abstract class Timeline {

  /** A window of the timeline: its duration and whether it can be seeked or is still growing. */
  public static final class Window {
    public boolean isSeekable;
    public boolean isDynamic;
    public long durationUs = C.TIME_UNSET;

    public Window set(boolean isSeekable, boolean isDynamic, long durationUs) {
      this.isSeekable = isSeekable;
      this.isDynamic = isDynamic;
      this.durationUs = durationUs;
      return this;
    }

    public long getDurationMs() {
      return C.usToMs(durationUs);
    }
  }

  public static final Timeline EMPTY = new Timeline() {
    @Override
    public int getWindowCount() {
      return 0;
    }

    @Override
    public Window getWindow(int windowIndex, Window window) {
      throw new IndexOutOfBoundsException();
    }
  };

  public final boolean isEmpty() {
    return getWindowCount() == 0;
  }

  public abstract int getWindowCount();

  public abstract Window getWindow(int windowIndex, Window window);

  /** A timeline of one window. */
  public static Timeline singleWindow(final boolean isSeekable, final boolean isDynamic, final long durationUs) {
    return new Timeline() {
      @Override
      public int getWindowCount() {
        return 1;
      }

      @Override
      public Window getWindow(int windowIndex, Window window) {
        if (windowIndex != 0) {
          throw new IndexOutOfBoundsException();
        }
        return window.set(isSeekable, isDynamic, durationUs);
      }
    };
  }
}
