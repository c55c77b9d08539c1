package ly.img.android.sdk.models.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the photo-editor SDK's SettingsList (the SDK core is not served).
 * The settings an editor is started with, one per class; it travels to the editor activity in the
 * intent and becomes that session's StateHandler there.
 */
public class SettingsList implements SettingsHolderInterface, Parcelable {

    private final Map<Class<?>, Settings> settingsMap = new LinkedHashMap<>();

    public SettingsList() {
    }

    protected SettingsList(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Settings settings = in.readParcelable(getClass().getClassLoader());
            if (settings != null) {
                putSettings(settings);
            }
        }
    }

    /** The settings of the class in this list, made with its no-argument constructor on first use. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Settings> T getSettingsModel(Class<T> settingsClass) {
        Settings settings = settingsMap.get(settingsClass);
        if (settings == null) {
            try {
                java.lang.reflect.Constructor<T> constructor = settingsClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                settings = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot create " + settingsClass.getName(), e);
            }
            putSettings(settings);
        }
        return (T) settings;
    }

    public void putSettings(Settings settings) {
        settings.setSettingsHolder(this);
        settingsMap.put(settings.getClass(), settings);
    }

    public List<Settings> getSettings() {
        return new ArrayList<>(settingsMap.values());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(settingsMap.size());
        for (Settings settings : settingsMap.values()) {
            dest.writeParcelable(settings, flags);
        }
    }

    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
}
