/*
 * Keeps per-level undo and redo histories of settings snapshots and writes them back into the live
 * settings models. Each level owns a SaveStateList whose index 0 stands for the parent state,
 * which is the previous level's current snapshot or baseState for level 0, so levels stack on one
 * another while pushed snapshots sit at indices 1 and up. currentLevels stores one index per
 * level, and getCurrentIndex clamps it into range on every read. createHistory pushes a snapshot
 * only when it differs from the current one, undo and redo move the index and restore what they
 * find there, and changes are announced through dispatchEvent.
 */
package ly.img.android.sdk.models.state;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.sdk.android.annotations.StateEvents;

public class HistoryState extends StateObservable<HistoryState.Event>{

    private static final boolean DEBUG = false;

    /**
     * Root snapshot filled through putState; every level-0 list resolves its index 0 to it, so
     * undoing level 0 to the start restores it.
     */
    private SaveState baseState = new SaveState();
    private HistoryLevelList levelList = new HistoryLevelList();

    /**
     * Stored current index per level; a missing key reads as 0, and values out of range are
     * clamped by getCurrentIndex rather than here.
     */
    @NonNull
    private SparseIntArray currentLevels = new SparseIntArray();

    /**
     * Writes into the shared base snapshot, replacing any earlier state for the same class, and
     * dispatches no event.
     */
    public void putState(@NonNull Class<? extends Settings> settingsClass, Settings.SaveState state) {
        baseState.putSettingsState(settingsClass, state);
    }

    @SafeVarargs
    public final void createHistory(@IntRange(from = 0) int level, @NonNull Class<? extends Settings>... settings) {
        // pushState returns -1 when nothing changed, so the index stays and no event fires.
        // Otherwise it returns size() after the add: for the first snapshot on an empty level that
        // is 2, which getCurrentIndex clamps to 1, the new entry's index.
        int i = levelList.getOrCreateList(level).pushState(settings);
        if(i >= 0){
            currentLevels.append(level, i);
            dispatchEvent(Event.HISTORY_CREATED);
        }
    }

    @SafeVarargs
    public final void replaceHistoryState(@IntRange(from = 0) int level, @NonNull Class<? extends Settings>... settings) {
        // Overwrites the snapshot at the current index instead of adding one; at index 0 that is
        // the parent state, meaning the previous level's current snapshot or baseState.
        levelList.getOrCreateList(level).updateState(settings);
        dispatchEvent(Event.HISTORY_CREATED);
    }

    @SafeVarargs
    public final void addHistoryStateIfMissing(@IntRange(from = 0) int level, @NonNull Class<? extends Settings>... settings) {
        // Only classes missing from the current snapshot get a fresh state; existing entries keep
        // their values.
        levelList.getOrCreateList(level).putStatesIfAbsent(settings);
        dispatchEvent(Event.HISTORY_CREATED);
    }


    @Nullable
    protected SaveState getStateAtOffset(@IntRange(from = 0) int level, int index) {
        SaveStateList saveStateList = levelList.getOrCreateList(level);
        int currentIndex = getCurrentIndex(level);

        // An offset landing below index 0 still resolves to the parent state, and one past the end
        // gives null.
        return saveStateList.getStateAt(currentIndex + index);
    }

    public boolean canRedo(@IntRange(from = 0) int level) {
        // size() counts the parent slot, so with two pushed snapshots size() is 3 and redo is
        // possible only while the index is below 2.
        return levelList.getOrCreateList(level).size() - 1 > getCurrentIndex(level);
    }

    public boolean canUndo(@IntRange(from = 0) int level) {
        return getCurrentIndex(level) > 0;
    }

    @IntRange(from = 0)
    public int getCurrentIndex(@IntRange(from = 0) int level) {
        // Clamps into 0..size()-1, and size() is at least 1, so the result is never negative.
        // Example: a stored 2 on a list with one snapshot gives min(2, 1) = 1.
        return Math.min(Math.max(currentLevels.get(level, 0), 0), levelList.getOrCreateList(level).size() - 1);
    }

    @Nullable
    public SaveState getCurrentState(@IntRange(from = 0) int level) {
        return getStateAtOffset(level, 0);
    }

    @Nullable
    protected SaveState getNewerState(@IntRange(from = 0) int level) {
        return getStateAtOffset(level, 1);
    }

    @Nullable
    protected SaveState getOlderState(@IntRange(from = 0) int level) {
        return getStateAtOffset(level, -1);
    }

    public void undo(@IntRange(from = 0) int level) {
        SaveState olderState = getOlderState(level);

        // The stored index moves even when nothing is restored. At index 0 the offset -1 still
        // resolves to the parent state, so that state is restored and the stored -1 reads back as
        // 0.
        currentLevels.append(level, getCurrentIndex(level) - 1);
        if (olderState != null) {
            olderState.restore();
            dispatchEvent(Event.UNDO);
        }
    }

    public void redo(@IntRange(from = 0) int level) {
        SaveState newerState = getNewerState(level);

        // At the last index the newer state is null: the stored value goes one past the end,
        // getCurrentIndex clamps it back, and no event fires.
        currentLevels.append(level, getCurrentIndex(level) + 1);
        if (newerState != null) {
            newerState.restore();
            dispatchEvent(Event.REDO);
        }
    }

    public void undoToStart(@IntRange(from = 0) int level) {
        SaveStateList saveStateList = levelList.getOrCreateList(level);
        SaveState eldestState = saveStateList.getStateAt(0);

        // Index 0 is the parent state, so this restores the state the level started from.
        currentLevels.append(level, 0);
        if (eldestState != null) {
            eldestState.restore();
            dispatchEvent(Event.UNDO);
        }
    }

    public void clearHistory(@IntRange(from = 0) int level) {
        // Removes the pushed snapshots but keeps the parent slot; the stored index is left alone
        // and clamps to 0 on the next read.
        levelList.getOrCreateList(level).clear();
        dispatchEvent(Event.HISTORY_LEVEL_LIST_CREATED);
    }


    @StateEvents
    public enum Event {
        UNDO,
        REDO,
        HISTORY_LEVEL_LIST_CREATED,
        CURRENT_STATE_UPDATED,
        HISTORY_CREATED
    }

    private class HistoryLevelList extends SparseArray<SaveStateList> {
        @Override
        @NonNull
        public SaveStateList get(@IntRange(from = 0) int level) {
            // Creates missing lists, so lookups through get never return null.
            return getOrCreateList(level);
        }

        @NonNull
        public SaveStateList getOrCreateList(@IntRange(from = 0) int level) {
            SaveStateList stateList = super.get(level);

            if (stateList == null) {
                stateList = new SaveStateList(level);
                put(level, stateList);
            }
            return stateList;
        }
    }

    public class SaveState {
        /**
         * One Settings.SaveState per settings class; putting the same class again replaces the
         * earlier one.
         */
        private HashMap<Class<? extends Settings>, Settings.SaveState> states = new HashMap<>();

        public void putSettingsState(Class<? extends Settings> aClass, Settings.SaveState state) {
            states.put(aClass, state);
        }

        protected void restore() {
            // Each stored state is written back into the live model of its class, fetched through
            // the outer object's getStateModel.
            for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : states.entrySet()) {

                //noinspection unchecked Class
                Settings settings = getStateModel(entry.getKey());
                settings.restoreState(entry.getValue());
            }
        }

        /**
         * Checks only the classes present in the argument: true when this snapshot lacks one of
         * them or holds a differing state for it; classes found only in this snapshot are ignored.
         */
        protected boolean isDifferentFrom(SaveState beforeState) {
            for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : beforeState.states.entrySet()) {
                Settings.SaveState myState = states.get(entry.getKey());
                if (myState == null || myState.differsFrom(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }

        protected boolean containsSettings(Class<? extends Settings> clazz) {
            return states.containsKey(clazz);
        }
    }

    /**
     * Public indices are shifted by one against the stored elements, and level decides whose state
     * stands in at index 0 (see getStateAt).
     */
    protected class SaveStateList extends ArrayList<SaveState> {
        private final int level;

        public SaveStateList(int level) {
            this.level = level;
        }

        @Nullable
        @Override
        public SaveState get(@IntRange(from = 0) int index) {
            return getStateAt(index);
        }

        @SafeVarargs
        @IntRange(from = -1)
        public final int pushState(@NonNull Class<? extends Settings>... settingsToSave) {
            SaveState state = new SaveState();
            for (Class<? extends Settings> aClass : settingsToSave) {
                Settings.SaveState saveState = getStateModel(aClass).createSaveState();
                state.putSettingsState(aClass, saveState);
            }

            // The current snapshot, possibly the parent state, is compared with the new one. If
            // they differ, every snapshot after the current index is dropped before appending, so
            // a push after undo discards the redo branch.
            if (getLevelState().isDifferentFrom(state)) {
                truncate(getCurrentIndex(level));
                add(state);
                return size();
            } else {
                return -1;
            }
        }

        @SafeVarargs
        public final void updateState(@NonNull Class<? extends Settings>... settingsToSave) {
            SaveState state = getLevelState();
            for (Class<? extends Settings> aClass : settingsToSave) {
                state.putSettingsState(aClass, getStateModel(aClass).createSaveState());
            }

        }

        @SafeVarargs
        public final void putStatesIfAbsent(@NonNull Class<? extends Settings>... settingsToSave) {
            SaveState state = getLevelState();
            for (Class<? extends Settings> aClass : settingsToSave) {
                if(!state.containsSettings(aClass)) {
                    state.putSettingsState(aClass, getStateModel(aClass).createSaveState());
                }
            }

        }

        @NonNull
        public SaveState getLastState() {
            return getStateAt(size() - 1);
        }

        @NonNull
        public SaveState getLevelState() {
            // Never null: getCurrentIndex keeps the index within size()-1, which always resolves
            // to a stored element or to the parent state.
            return getStateAt(getCurrentIndex(level));
        }

        @Nullable
        public SaveState getStateAt(@IntRange(from = 0) int index) {
            // Example: index 3 reads stored element 2, while index 0 or any negative index falls
            // through to the parent state. For level > 0 that lookup recurses through each lower
            // level's current state until level 0 returns baseState.
            int localIndex = index - 1;

            if (localIndex >= 0) {
                if (localIndex < super.size()) {
                    return super.get(localIndex);
                } else {
                    return null;
                }
            } else {
                if (level <= 0) {
                    return baseState;
                } else {
                    SaveStateList saveStateList = levelList.getOrCreateList(level - 1);

                    return saveStateList.getLevelState();
                }
            }
        }

        // Index 0 is reserved for the state of the parent level, so the list counts one extra entry
        @Override
        public int size() {
            return super.size() + 1;
        }

        public void truncate(@IntRange(from = 0) int index) {
            int localSize = size();

            // Keeps public indices 0..index. Example: three snapshots (size() 4) and index 1 call
            // removeRange(2, 4), which drops stored elements 1 and 2, i.e. public indices 2 and 3.
            if (localSize > 0 && localSize >= index + 1) {
                removeRange(index + 1, localSize);
            }
        }


        @Override
        protected void removeRange(@IntRange(from = 1) int fromIndex, int toIndex) {
            // Shifts public bounds to stored ones, matching the offset in getStateAt.
            super.removeRange(fromIndex - 1, toIndex - 1);
        }
    }
}
