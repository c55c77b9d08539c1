package ly.img.android.ui.activities;


/*
 * Stand-in for the photo-editor SDK class PhotoEditorActivity (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class PhotoEditorActivity extends android.support.v7.app.AppCompatActivity {
}
