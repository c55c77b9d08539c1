package ly.img.android.sdk.views;


/*
 * Stand-in for the photo-editor SDK class LayerView (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class LayerView extends ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer {
}
