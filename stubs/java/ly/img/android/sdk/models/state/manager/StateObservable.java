package ly.img.android.sdk.models.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the photo-editor SDK's StateObservable (the SDK core is not served).
 * A state model of one editor session: it is attached to the session's StateHandler and sends its
 * events through it (to the generated event accessors) and to the listeners added with addCallback.
 */
public abstract class StateObservable<E extends Enum<E>> implements Parcelable {

    @Nullable
    private final Class<E> eventClass;
    @Nullable
    private StateHandler stateHandler;
    /** The SettingsList this model was made by, asked for other settings until it is attached. */
    @Nullable
    private SettingsHolderInterface settingsHolder;
    private final List<EventListenerInterface<E>> callbacks = new CopyOnWriteArrayList<>();
    /** Events sent before the model was attached; their state flags are set on attach. */
    private final List<E> pendingEvents = new ArrayList<>();

    protected StateObservable() {
        this.eventClass = null;
    }

    protected StateObservable(@Nullable Class<E> eventClass) {
        this.eventClass = eventClass;
    }

    @SuppressWarnings("unchecked")
    protected StateObservable(Parcel in) {
        Class<E> read = null;
        String name = in.readString();
        if (name != null) {
            try {
                read = (Class<E>) Class.forName(name, false, getClass().getClassLoader());
            } catch (ClassNotFoundException ignored) {
                read = null;
            }
        }
        this.eventClass = read;
    }

    @Nullable
    public Class<E> getEventClass() {
        return eventClass;
    }

    /** Binds this model to its session. Subclasses read the other models here. */
    protected void attach(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        List<E> pending;
        synchronized (pendingEvents) {
            pending = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (E event : pending) {
            stateHandler.markEventState(event);
        }
    }

    public boolean isAttached() {
        return stateHandler != null;
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public <T extends StateObservable> T getStateModel(Class<T> stateClass) {
        return requireHandler().getStateModel(stateClass);
    }

    public <T extends Settings> T getSettingsModel(Class<T> settingsClass) {
        if (stateHandler == null && settingsHolder != null) {
            return settingsHolder.getSettingsModel(settingsClass);
        }
        return requireHandler().getSettingsModel(settingsClass);
    }

    void setSettingsHolder(@Nullable SettingsHolderInterface settingsHolder) {
        this.settingsHolder = settingsHolder;
    }

    public <T extends StateObservable> T getConfigModel(Class<T> configClass) {
        return requireHandler().getStateModel(configClass);
    }

    private StateHandler requireHandler() {
        if (stateHandler == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not attached to a StateHandler");
        }
        return stateHandler;
    }

    public void addCallback(EventListenerInterface<E> listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public void removeCallback(EventListenerInterface<E> listener) {
        callbacks.remove(listener);
    }

    /**
     * Sends the event to the session (event accessors of registered listeners, state flags) and to
     * the callbacks. Before attach only the callbacks hear it; the state flag is set on attach.
     */
    protected void dispatchEvent(@NonNull E event) {
        StateHandler handler = stateHandler;
        if (handler != null) {
            handler.dispatchEvent(event);
        } else {
            synchronized (pendingEvents) {
                pendingEvents.add(event);
            }
        }
        for (EventListenerInterface<E> callback : callbacks) {
            callback.onEvent(event);
        }
    }

    /** Sends an event of this model by name, also for models whose enum lacks it (STATE_REVERTED). */
    protected void dispatchEventByName(String eventName) {
        StateHandler handler = stateHandler;
        if (eventClass != null) {
            for (E constant : eventClass.getEnumConstants()) {
                if (constant.name().equals(eventName)) {
                    dispatchEvent(constant);
                    return;
                }
            }
        }
        if (handler != null) {
            handler.dispatchEvent(getEventOwnerName(), eventName);
        }
    }

    String getEventOwnerName() {
        if (eventClass != null && eventClass.getEnclosingClass() != null) {
            return eventClass.getEnclosingClass().getSimpleName();
        }
        return getClass().getSimpleName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventClass != null ? eventClass.getName() : null);
    }
}
