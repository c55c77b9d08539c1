package ly.img.android.sdk.models.config;


/*
 * Stand-in for the photo-editor SDK class BlendModeConfig (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class BlendModeConfig extends AbstractConfig {
}
