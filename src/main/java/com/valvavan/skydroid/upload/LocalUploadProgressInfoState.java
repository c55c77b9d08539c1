/*
 * Keeps one process-wide upload progress record (a state, a remaining-document count and a set of
 * upload group ids) and publishes it to observers. getInstance creates that instance once with
 * double-checked locking, first trying to restore it from JSON kept in SkydroidSettings. setState
 * writes a snapshot back to settings and pushes the instance to the progress flow;
 * decrementRemaining switches to COMPLETE when the count reaches zero. The nested Gson adapter
 * defines the stored JSON: numeric status, remaining count and group ids joined by semicolons.
 */
package com.valvavan.skydroid.upload;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.util.UpLog;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;

import java.io.IOException;
import java.util.Set;

/**
 * The state of upload processes.
 */
public final class LocalUploadProgressInfoState
{
    public final static int MAX_PROGRESS_DOCS = 300;

    private static final String TAG = LocalUploadProgressInfoState.class.getSimpleName();

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile LocalUploadProgressInfoState instance;

    private UploadProgressState state = UploadProgressState.UNKNOWN;
    private int remainingDocs;

    /**
     * Reused copy that persist fills and serialises, so the live instance itself is never handed
     * to Gson.
     */
    private LocalUploadProgressInfoState persistedSnapshot = null;

    private final Gson gson = createGson();

    private final Set<Integer> groupIds = Sets.newHashSet();
    /**
     * Created lazily by getProgressFlow; until then notifyProgress emits nothing.
     */
    private FlowableProcessor<LocalUploadProgressInfoState> progressProcessor;

    /**
     * The int values are what the JSON stores, so changing them misreads state saved earlier;
     * fromValue maps any unknown int to UNKNOWN, e.g. 9 gives UNKNOWN.
     */
    public enum UploadProgressState
    {

        UNKNOWN(0),
        PREPARING(1),
        PAUSED_WAITING_FOR_WIFI(2),
        RUNNING(3),
		OFFLINE(4),
        COMPLETE(5);

        private int value;

        UploadProgressState(int value)
        {
            this.value = value;
        }

        public static UploadProgressState fromValue(int state)
        {
            UploadProgressState s = UNKNOWN;
            for (UploadProgressState value : UploadProgressState.values()) {
                if (value.value == state) {
                    s = value;
                    break;
                }
            }
            return s;
        }

        public int getValue()
        {
            return value;
        }
    }

    private LocalUploadProgressInfoState()
    {
    }

    public static LocalUploadProgressInfoState getInstance()
    {
        if (instance == null) {
            synchronized(LocalUploadProgressInfoState.class) {
                if (instance == null) {
                    // loadPersistedState returns null when settings hold no JSON, in which case a
                    // fresh UNKNOWN instance is created.
                    instance = loadPersistedState();
                    if (instance == null) {
                        instance = new LocalUploadProgressInfoState();
                    }
                    instance.notifyProgress();
                }
            }
        }

        return instance;
    }

    private static Gson createGson()
    {
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LocalUploadProgressInfoState.class, new UploadProgressStateGsonAdapter());
        return builder.create();
    }

    /**
     * Group changes, like setRemainingDocs, stay in memory only; they reach settings with the next
     * state change through setState.
     */
    public synchronized void clearGroups()
    {
        groupIds.clear();
    }

    public synchronized void addGroup(int uploadGroupId)
    {
        groupIds.add(uploadGroupId);
    }

    public synchronized boolean containsGroup(int uploadGroupId)
    {
        return groupIds.contains(uploadGroupId);
    }

    public synchronized void setRemainingDocs(int remaining)
    {
        remainingDocs = remaining;
    }

    /**
     * Does nothing at zero or below, so the count never goes negative. From 2: the first call
     * leaves 1 and notifies; the second reaches 0 and calls setState(COMPLETE), which persists and
     * notifies only if the state was not already COMPLETE.
     */
    public synchronized void decrementRemaining()
    {
        if (remainingDocs <= 0) return;

        remainingDocs --;

        if (remainingDocs == 0) {
            setState(UploadProgressState.COMPLETE);
        } else {
            notifyProgress();
        }
    }

    public synchronized int getRemainingDocs()
    {
        return remainingDocs;
    }

    /**
     * Setting the current state again is ignored: nothing is logged, persisted or emitted.
     */
    public synchronized void setState(final UploadProgressState uploadProgressState)
    {
        if (uploadProgressState != this.state) {
            UpLog.info(TAG, "setState [" + uploadProgressState + "]");

            this.state = uploadProgressState;

            persist();

            notifyProgress();
        }
    }

    public synchronized UploadProgressState getState()
    {
        return state;
    }

    private static String toJson(final Gson gson, final LocalUploadProgressInfoState state)
    {
        return gson.toJson(state);
    }

    private static LocalUploadProgressInfoState fromJson(final Gson gson, final String json)
    {
        return gson.fromJson(json, LocalUploadProgressInfoState.class);
    }

    /**
     * Called from the synchronized setState, so state, count and groups are copied as one
     * consistent set before being written to settings as JSON.
     */
    private void persist()
    {
        if (persistedSnapshot == null) {
            persistedSnapshot = new LocalUploadProgressInfoState();
        }
        persistedSnapshot.state = state;
        persistedSnapshot.remainingDocs = remainingDocs;
        persistedSnapshot.groupIds.clear();
        persistedSnapshot.groupIds.addAll(groupIds);
        SkydroidSettings.getInstance().setUploadProgressState(toJson(gson, persistedSnapshot));
    }

    @Nullable
    private static LocalUploadProgressInfoState loadPersistedState()
    {
        final String json = SkydroidSettings.getInstance().getUploadProgressState();

        return (TextUtils.isEmpty(json)) ? null : fromJson(createGson(), json);
    }

    /**
     * A BehaviorProcessor replays the last emitted value to new subscribers, but since it is
     * created here, nothing is replayed until the next notifyProgress.
     */
    public Flowable<LocalUploadProgressInfoState> getProgressFlow()
    {
        if (progressProcessor == null) {
            progressProcessor = BehaviorProcessor.create();
        }

        return progressProcessor;
    }

    /**
     * Emits this mutable instance itself, so subscribers reading it later see the current values
     * rather than those at emission time.
     */
    private void notifyProgress()
    {
        if (progressProcessor != null) {
            progressProcessor.onNext(this);
        }
    }

    /**
     * Json adapter.
     */
    public static class UploadProgressStateGsonAdapter
            extends TypeAdapter {

        /**
         * These names are the stored JSON keys; renaming one makes readState ignore values saved
         * under the old name.
         */
        private static final String KEY_STATUS = "status";
        private static final String KEY_REMAINING_DOCS = "rem_docs";
        private static final String KEY_GROUP_ID = "upload_group_id";
        private static final String SEPARATOR = ";";

        @Override
        public Object read(final JsonReader jsonReader)
                throws IOException
        {
            return readState(jsonReader);
        }

        @Override
        public void write(
                final JsonWriter jsonWriter,
                final Object localUploadProgressInfoState
        )
                throws IOException
        {
            writeState(jsonWriter, (LocalUploadProgressInfoState) localUploadProgressInfoState);
        }

        /**
         * E.g. RUNNING with 12 remaining and groups {4, 9} is written as
         * {"status":3,"rem_docs":12,"upload_group_id":"4;9"}, ids in set iteration order; an empty
         * set is written as "".
         */
        public void writeState(
                final JsonWriter jsonWriter,
                final LocalUploadProgressInfoState progressInfoState
        )
                throws IOException
        {
            jsonWriter.beginObject();
            jsonWriter.name(KEY_STATUS).value(progressInfoState.state.getValue());
            jsonWriter.name(KEY_REMAINING_DOCS).value(progressInfoState.remainingDocs);

            final String serializedIds = Joiner.on(SEPARATOR).join(progressInfoState.groupIds);
            jsonWriter.name(KEY_GROUP_ID).value(serializedIds);

            jsonWriter.endObject();
        }

        /**
         * Values are gathered into locals and copied into the new instance in the finally block,
         * so when an exception is logged, the fields parsed before it are kept and the rest stay
         * UNKNOWN, 0 and empty.
         */
        public LocalUploadProgressInfoState readState(final JsonReader reader)
                throws IOException
        {
            UploadProgressState state = UploadProgressState.UNKNOWN;
            int remDocs = 0;
            final Set<Integer> groupIds = Sets.newHashSet();

            final LocalUploadProgressInfoState localUploadProgressInfoState =
                    new LocalUploadProgressInfoState();

            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case KEY_STATUS:
                            state = UploadProgressState.fromValue(reader.nextInt());
                            break;
                        case KEY_REMAINING_DOCS:
                            remDocs = reader.nextInt();
                            break;
                        case KEY_GROUP_ID:
                            final String serializedIds = reader.nextString();
                            // An empty string yields no groups, matching how writeState writes an
                            // empty set.
                            if (serializedIds != null && serializedIds.length() > 0) {
                                final String[] group_ids = serializedIds.split(SEPARATOR);
                                if (group_ids != null) {
                                    for (String groupId : group_ids) {
                                        // A non-numeric piece throws NumberFormatException, caught
                                        // below; ids added before it are kept.
                                        groupIds.add(Integer.valueOf(groupId));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                UpLog.warn(TAG, "not able to properly read persistent upload local progress status", e);
            } finally {
                reader.endObject();
                localUploadProgressInfoState.state = state;
                localUploadProgressInfoState.remainingDocs = remDocs;
                localUploadProgressInfoState.groupIds.addAll(groupIds);
            }
            return localUploadProgressInfoState;
        }

    }
}
