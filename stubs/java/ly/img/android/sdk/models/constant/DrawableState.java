package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's DrawableState (the SDK core is not served): drawable state
 * sets for drawing icons enabled or in their plain state.
 */
public class DrawableState {
    public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
    public static final int[] EMPTY_STATE_SET = {};
}
