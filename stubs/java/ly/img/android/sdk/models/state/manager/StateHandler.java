package ly.img.android.sdk.models.state.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ly.img.android.sdk.models.EventCall;
import ly.img.android.sdk.models.EventSetInterface;
import ly.img.android.sdk.utils.ThreadUtils;

/*
 * Stand-in for the photo-editor SDK's StateHandler (the SDK core is not served).
 * Holds the state models of one editor session (one instance per class, made on first use or
 * taken from the SettingsList) and is its event bus: an event sets its state flag and runs the
 * generated $EventCall_<Model>_<EVENT>[_MainThread] dispatchers on the event accessors of the
 * registered listeners ($<ListenerClass>_EventAccessor, found by name). The models themselves are
 * registered too, so their own accessors bind their handlers to other models' events.
 */
public class StateHandler implements SettingsHolderInterface {

    /** Thrown when a context belongs to no editor session. */
    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException(String message) {
            super(message);
        }
    }

    /** Gives access to the session of an activity (or other context) that runs an editor. */
    public interface Holder {
        StateHandler getStateHandler();
    }

    /**
     * State flag index of each event the generated accessors test: model base + enum position.
     * Events not listed get indexes from 133 up on first use.
     */
    private static final Map<String, Integer> EVENT_BASES = new HashMap<>();
    /** Indexes given one by one (the models of this stand-in whose enums differ from the accessors' numbering). */
    private static final Map<String, Integer> EVENT_IDS = new HashMap<>();

    static {
        EVENT_BASES.put("EditorShowState", 0);
        EVENT_BASES.put("TransformSettings", 18);
        EVENT_BASES.put("HistoryState", 27);
        EVENT_BASES.put("ProgressState", 74);
        EVENT_BASES.put("FilterSettings", 103);
        EVENT_BASES.put("OverlaySettings", 113);
        EVENT_BASES.put("LayerListSettings", 120);
        EVENT_IDS.put("EditorMenuState.STATE_REVERTED", 64);
        EVENT_IDS.put("EditorMenuState.TOOL_STACK_CHANGED", 65);
        EVENT_IDS.put("EditorMenuState.ACCEPT_CLICKED", 69);
        EVENT_IDS.put("EditorMenuState.CANCEL_CLICKED", 70);
        EVENT_IDS.put("EditorMenuState.CLOSE_CLICKED", 71);
        EVENT_IDS.put("EditorMenuState.SAVE_CLICKED", 72);
        EVENT_IDS.put("BrushLayerSettings.STATE_REVERTED", 99);
        EVENT_IDS.put("BrushLayerSettings.COLOR", 100);
        EVENT_IDS.put("ColorAdjustmentSettings.STATE_REVERTED", 32);
        EVENT_IDS.put("ColorAdjustmentSettings.PREVIEW_DIRTY", 33);
    }

    private static final int FIRST_FREE_EVENT_ID = 133;
    private static final Map<String, Integer> dynamicIds = new HashMap<>();
    private static final Map<String, Object> dispatchers = new HashMap<>();
    private static final Object NO_DISPATCHER = new Object();

    private final Map<Class<?>, StateObservable<?>> models = new HashMap<>();
    private final Map<Class<?>, EventSetInterface> accessors = new HashMap<>();
    private final Map<Object, EventSetInterface> registered = Collections.synchronizedMap(new WeakHashMap<Object, EventSetInterface>());
    private final boolean[] stateFlags = new boolean[512];
    private boolean layersInitialized = false;

    public StateHandler() {
    }

    /** A session for the given settings: the list's models are attached, the others made on use. */
    public StateHandler(@NonNull SettingsList settingsList) {
        List<Settings> list = new ArrayList<>(settingsList.getSettings());
        synchronized (models) {
            for (Settings settings : list) {
                models.put(settings.getClass(), settings);
            }
        }
        for (Settings settings : list) {
            settings.attach(this);
        }
        for (Settings settings : list) {
            registerListener(settings);
        }
        initLayers();
    }

    /** Builds the layer list once all settings are attached (LayerListSettings.initLayers). */
    public void initLayers() {
        if (layersInitialized) {
            return;
        }
        layersInitialized = true;
        List<StateObservable<?>> list;
        synchronized (models) {
            list = new ArrayList<>(models.values());
        }
        for (StateObservable<?> model : list) {
            if (model instanceof Settings) {
                ((Settings) model).initLayers(this);
            }
        }
    }

    /** The session of the editor the context belongs to. */
    @NonNull
    public static StateHandler fromContext(Context context) throws StateHandlerNotFoundException {
        StateHandler handler = lookup(context);
        if (handler == null) {
            throw new StateHandlerNotFoundException("No editor session in context " + context);
        }
        return handler;
    }

    @NonNull
    public static StateHandler findInContext(Context context) throws StateHandlerNotFoundException {
        return fromContext(context);
    }

    /** The session of the context, or null outside an editor. */
    @Nullable
    public static StateHandler lookup(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof Holder) {
                return ((Holder) current).getStateHandler();
            }
            if (current instanceof ContextWrapper) {
                Context base = ((ContextWrapper) current).getBaseContext();
                if (base == current) {
                    break;
                }
                current = base;
            } else {
                break;
            }
        }
        return null;
    }

    /** The model of the class; made with its no-argument constructor and attached on first use. */
    @SuppressWarnings("unchecked")
    public <T extends StateObservable> T getStateModel(Class<T> stateClass) {
        StateObservable<?> model;
        boolean created = false;
        synchronized (models) {
            model = models.get(stateClass);
            if (model == null) {
                try {
                    java.lang.reflect.Constructor<T> constructor = stateClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    model = constructor.newInstance();
                } catch (Exception e) {
                    return null;
                }
                models.put(stateClass, model);
                created = true;
            }
        }
        if (created) {
            model.attach(this);
            registerListener(model);
            if (layersInitialized && model instanceof Settings) {
                ((Settings) model).initLayers(this);
            }
        }
        return (T) model;
    }

    @Override
    public <T extends Settings> T getSettingsModel(Class<T> settingsClass) {
        return getStateModel(settingsClass);
    }

    public <T extends StateObservable> T getModel(Class<T> modelClass) {
        return getStateModel(modelClass);
    }

    /** All settings models of this session, for the export and the SettingsList. */
    public List<Settings> getSettingsModels() {
        List<Settings> list = new ArrayList<>();
        synchronized (models) {
            for (StateObservable<?> model : models.values()) {
                if (model instanceof Settings) {
                    list.add((Settings) model);
                }
            }
        }
        return list;
    }

    /** A list with this session's settings (the state that an export or a new session needs). */
    public SettingsList createSettingsListDump() {
        SettingsList list = new SettingsList();
        for (Settings settings : getSettingsModels()) {
            list.putSettings(settings);
        }
        return list;
    }

    // ---- listeners ----

    /** Registers an object whose class has a generated $<Class>_EventAccessor; others are ignored. */
    public void registerListener(Object listener) {
        if (listener == null || registered.containsKey(listener)) {
            return;
        }
        EventSetInterface accessor = accessorFor(listener.getClass());
        if (accessor != null) {
            registered.put(listener, accessor);
            accessor.init(listener);
        }
    }

    public void unregisterListener(Object listener) {
        if (listener == null) {
            return;
        }
        EventSetInterface accessor = registered.remove(listener);
        if (accessor != null) {
            accessor.remove(listener);
        }
    }

    public void register(Object listener) {
        registerListener(listener);
    }

    public void unregister(Object listener) {
        unregisterListener(listener);
    }

    public void registerSettingsEventListener(Object listener) {
        registerListener(listener);
    }

    @Nullable
    private EventSetInterface accessorFor(Class<?> type) {
        synchronized (accessors) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (accessors.containsKey(c)) {
                    EventSetInterface found = accessors.get(c);
                    if (found != null) {
                        return found;
                    }
                    continue;
                }
                EventSetInterface accessor = null;
                String name = (c.getPackage() != null ? c.getPackage().getName() + "." : "") + "$" + c.getSimpleName() + "_EventAccessor";
                try {
                    Class<?> accessorClass = Class.forName(name, true, c.getClassLoader());
                    accessor = (EventSetInterface) accessorClass.getDeclaredConstructor().newInstance();
                    accessor.init(this, stateFlags);
                } catch (ClassNotFoundException e) {
                    accessor = null;
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create " + name, e);
                }
                accessors.put(c, accessor);
                if (accessor != null) {
                    return accessor;
                }
            }
        }
        return null;
    }

    // ---- events ----

    /** Sets the state flag of an event sent before its model was attached. */
    void markEventState(Enum<?> event) {
        int id = eventId(ownerOf(event), event.name());
        if (id < stateFlags.length) {
            stateFlags[id] = true;
        }
    }

    public boolean hasEventState(String owner, String eventName) {
        int id = eventId(owner, eventName);
        return id < stateFlags.length && stateFlags[id];
    }

    void dispatchEvent(Enum<?> event) {
        dispatchEvent(ownerOf(event), event.name());
    }

    void dispatchEvent(String owner, String eventName) {
        int id = eventId(owner, eventName);
        if (id < stateFlags.length) {
            stateFlags[id] = true;
        }
        final String key = "$EventCall_" + owner + "_" + eventName;
        callDispatcher(key, false);
        callDispatcher(key + "_MainThread", true);
    }

    private static String ownerOf(Enum<?> event) {
        Class<?> enumClass = event.getDeclaringClass();
        Class<?> owner = enumClass.getEnclosingClass();
        return owner != null ? owner.getSimpleName() : enumClass.getSimpleName();
    }

    private static synchronized int eventId(String owner, String eventName) {
        Integer fixed = EVENT_IDS.get(owner + "." + eventName);
        if (fixed != null) {
            return fixed;
        }
        Integer base = EVENT_BASES.get(owner);
        if (base != null) {
            Integer ordinal = ordinalOf(owner, eventName);
            if (ordinal != null) {
                return base + ordinal;
            }
        }
        String key = owner + "." + eventName;
        Integer id = dynamicIds.get(key);
        if (id == null) {
            id = FIRST_FREE_EVENT_ID + dynamicIds.size();
            dynamicIds.put(key, id);
        }
        return id;
    }

    private static final Map<String, Class<?>> OWNER_CLASSES = new HashMap<>();

    /** Position of the event in its model's Event enum. */
    private static Integer ordinalOf(String owner, String eventName) {
        Class<?> enumClass = OWNER_CLASSES.get(owner);
        if (enumClass == null) {
            for (String pkg : new String[]{"ly.img.android.sdk.models.state.", "ly.img.android.sdk.models.state.layer."}) {
                try {
                    enumClass = Class.forName(pkg + owner + "$Event");
                    break;
                } catch (ClassNotFoundException ignored) {
                    enumClass = null;
                }
            }
            if (enumClass == null) {
                return null;
            }
            OWNER_CLASSES.put(owner, enumClass);
        }
        for (Object constant : enumClass.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(eventName)) {
                return ((Enum<?>) constant).ordinal();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void callDispatcher(String interfaceName, boolean mainThread) {
        Object entry;
        synchronized (dispatchers) {
            entry = dispatchers.get(interfaceName);
            if (entry == null) {
                entry = NO_DISPATCHER;
                try {
                    Class<?> type = Class.forName("ly.img.android.events." + interfaceName);
                    Field field = type.getField("dispatcher");
                    entry = new Object[]{type, field.get(null)};
                } catch (Exception ignored) {
                    entry = NO_DISPATCHER;
                }
                dispatchers.put(interfaceName, entry);
            }
        }
        if (entry == NO_DISPATCHER) {
            return;
        }
        final Class<?> type = (Class<?>) ((Object[]) entry)[0];
        final EventCall<Object> call = (EventCall<Object>) ((Object[]) entry)[1];
        final List<EventSetInterface> targets = new ArrayList<>();
        synchronized (accessors) {
            for (EventSetInterface accessor : accessors.values()) {
                if (accessor != null && type.isInstance(accessor) && !targets.contains(accessor)) {
                    targets.add(accessor);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        if (mainThread) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    for (EventSetInterface accessor : targets) {
                        call.call(accessor);
                    }
                }
            });
        } else {
            for (EventSetInterface accessor : targets) {
                call.call(accessor);
            }
        }
    }
}
