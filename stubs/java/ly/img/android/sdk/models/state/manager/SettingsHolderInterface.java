package ly.img.android.sdk.models.state.manager;

/*
 * Stand-in for the photo-editor SDK's SettingsHolderInterface (the SDK core is not served).
 * Something that hands out the settings models of an editor session by class.
 */
public interface SettingsHolderInterface {
    <T extends Settings> T getSettingsModel(Class<T> settingsClass);
}
