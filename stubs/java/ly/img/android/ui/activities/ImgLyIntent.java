package ly.img.android.ui.activities;

import android.content.Context;

/*
 * Stand-in for the photo-editor SDK's ImgLyIntent (the SDK core is not served): only its result
 * delegate (something that can ask for permissions and hand the result back) is used.
 */
public class ImgLyIntent {
    /** Requests permissions for a caller (an activity) and reports the result to it. */
    public interface ResultDelegator {
        Context getContext();

        void requestPermissions(String[] permissions, int requestCode);
    }
}
