package ly.img.android.sdk.utils;

/*
 * Stand-in for the photo-editor SDK's LevelProgress (the SDK core is not served).
 * The export progress 0..1 over phases: update(total, current, phase) with phases of equal share.
 */
public class LevelProgress {
    private static final int PHASES = 3;
    private float value = 0f;

    public synchronized void update(int total, int current, int phase) {
        float inPhase = total > 0 ? Math.min(1f, Math.max(0f, (float) current / total)) : 0f;
        float clampedPhase = Math.min(Math.max(phase, 0), PHASES - 1);
        value = (clampedPhase + inPhase) / PHASES;
    }

    public synchronized float getValue() {
        return value;
    }

    public synchronized void reset() {
        value = 0f;
    }
}
