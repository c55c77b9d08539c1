package ly.img.android.sdk.models.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.sdk.models.constant.RevertStrategy;
import ly.img.android.sdk.models.state.HistoryState;

/*
 * Stand-in for the photo-editor SDK's Settings (the SDK core is not served).
 * A state model whose fields marked @RevertibleField make up its save state: the history stores
 * save states, restoreState puts one back and sends STATE_REVERTED.
 */
public abstract class Settings<E extends Enum<E>> extends StateObservable<E> {

    /** Marks a field that belongs to the save state of its settings. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RevertibleField {
        /** A value worked out from the others: saved and restored, but not compared. */
        boolean derived() default false;

        RevertStrategy strategy() default RevertStrategy.REFERENCE;
    }

    /** The values of the revertible fields of one settings object at one moment. */
    public static class SaveState {
        private final Map<Field, Object> values = new LinkedHashMap<>();
        private final Map<Field, List<SaveState>> nested = new LinkedHashMap<>();

        /** True when a compared (non-derived) value differs from the other state. */
        public boolean differsFrom(@Nullable SaveState other) {
            if (other == null) {
                return true;
            }
            for (Map.Entry<Field, Object> entry : values.entrySet()) {
                RevertibleField info = entry.getKey().getAnnotation(RevertibleField.class);
                if (info != null && info.derived()) {
                    continue;
                }
                if (!other.values.containsKey(entry.getKey())) {
                    return true;
                }
                Object mine = entry.getValue();
                Object theirs = other.values.get(entry.getKey());
                if (mine == null ? theirs != null : !mine.equals(theirs)) {
                    return true;
                }
                List<SaveState> myNested = nested.get(entry.getKey());
                List<SaveState> theirNested = other.nested.get(entry.getKey());
                if (myNested != null && theirNested != null) {
                    for (int i = 0; i < myNested.size() && i < theirNested.size(); i++) {
                        SaveState a = myNested.get(i);
                        if (a != null && a.differsFrom(theirNested.get(i))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Nullable
    private SaveState initialState;

    protected Settings(@Nullable Class<E> eventClass) {
        super(eventClass);
    }

    protected Settings(Parcel in) {
        super(in);
    }

    /** Called once all settings of the session are attached; the layer list builds its layers here. */
    protected void initLayers(StateHandler stateHandler) {
    }

    public boolean isBusy() {
        return false;
    }

    /** True when the settings differ from the state stored by saveInitState. */
    public boolean hasNonDefaults() {
        return initialState != null && createSaveState().differsFrom(initialState);
    }

    /** Stores the present values as the initial state, also as the base state of the history. */
    protected void saveInitState() {
        initialState = createSaveState();
        if (isAttached()) {
            HistoryState historyState = getStateModel(HistoryState.class);
            if (historyState != null) {
                historyState.putState(getClass(), initialState);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public SaveState createSaveState() {
        SaveState state = new SaveState();
        for (Field field : revertibleFields(getClass())) {
            RevertibleField info = field.getAnnotation(RevertibleField.class);
            Object value = readField(field);
            switch (info.strategy()) {
                case CLONE_REVERT:
                    value = cloneValue(value);
                    break;
                case SETTINGS_LIST_REVERT:
                    if (value instanceof List) {
                        List<Object> copy = new ArrayList<>((List<Object>) value);
                        List<SaveState> nestedStates = new ArrayList<>(copy.size());
                        for (Object item : copy) {
                            nestedStates.add(item instanceof Settings ? ((Settings) item).createSaveState() : null);
                        }
                        state.nested.put(field, nestedStates);
                        value = copy;
                    }
                    break;
                default:
                    break;
            }
            state.values.put(field, value);
        }
        return state;
    }

    /** Puts a save state back and sends STATE_REVERTED. */
    @SuppressWarnings("unchecked")
    public void restoreState(@NonNull SaveState state) {
        for (Map.Entry<Field, Object> entry : state.values.entrySet()) {
            Field field = entry.getKey();
            if (!field.getDeclaringClass().isInstance(this)) {
                continue;
            }
            RevertibleField info = field.getAnnotation(RevertibleField.class);
            Object value = entry.getValue();
            if (info.strategy() == RevertStrategy.CLONE_REVERT) {
                value = cloneValue(value);
            } else if (info.strategy() == RevertStrategy.SETTINGS_LIST_REVERT && value instanceof List) {
                Object current = readField(field);
                List<SaveState> nestedStates = state.nested.get(field);
                List<Object> restored = new ArrayList<>((List<Object>) value);
                if (nestedStates != null) {
                    for (int i = 0; i < restored.size() && i < nestedStates.size(); i++) {
                        if (restored.get(i) instanceof Settings && nestedStates.get(i) != null) {
                            ((Settings) restored.get(i)).restoreState(nestedStates.get(i));
                        }
                    }
                }
                if (current instanceof List) {
                    ((List<Object>) current).clear();
                    ((List<Object>) current).addAll(restored);
                    continue;
                }
                value = restored;
            }
            writeField(field, value);
        }
        dispatchEventByName("STATE_REVERTED");
    }

    /** Puts the initial state back. */
    public void revertState() {
        if (initialState != null) {
            restoreState(initialState);
        }
    }

    private static List<Field> revertibleFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Settings.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(RevertibleField.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeField(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy made by the value's copy constructor, or through a Parcel; else the value itself. */
    @SuppressWarnings("unchecked")
    private static Object cloneValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            Constructor<?> copy = value.getClass().getDeclaredConstructor(value.getClass());
            copy.setAccessible(true);
            return copy.newInstance(value);
        } catch (Exception ignored) {
            // no copy constructor
        }
        if (value instanceof Parcelable) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeParcelable((Parcelable) value, 0);
                parcel.setDataPosition(0);
                return parcel.readParcelable(value.getClass().getClassLoader());
            } finally {
                parcel.recycle();
            }
        }
        return value;
    }
}
