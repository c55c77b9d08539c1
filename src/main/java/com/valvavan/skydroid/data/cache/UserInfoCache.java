package com.valvavan.skydroid.data.cache;

import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.ThreadChecker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvavan.UserId;
import valvavan.core.UpException;
import valvavan.views.ViewId;

import static com.valvavan.util.Preconditions.checkNotNull;

/**
 * Holds UserInfo entries keyed by UserId. With a cache file it writes them back 5 seconds after a
 * change; without one it keeps them in memory only.
 */
public final class UserInfoCache extends AbstractDiskCache {

    private static final String TAG = "UserInfoCache";

    private final UpFs upFs;

    private final UserInfoCacheData cacheData;

    public UserInfoCache(UpFs upFs, UserInfoCacheData cacheData, File cacheFile) {
        super(cacheFile);
        checkNotNull(upFs);
        this.upFs = upFs;
        // cacheData is never null. An in-memory cache, or a file that failed to load, starts with
        // an empty map.
        this.cacheData = cacheData != null ? cacheData : new UserInfoCacheData((UserInfo[]) null);
    }

    public static UserInfoCache createInMemory(UpFs upFs) {
        // A null cache file makes every scheduled save return early, so nothing is persisted.
        return new UserInfoCache(upFs, null, null);
    }

    public static UserInfoCache createOnDisk(UpFs upFs, File cacheFile) {
        // Null when the file is missing, unreadable, corrupt or written with another version. The
        // constructor then starts empty.
        UserInfoCacheData userInfoCacheData = loadCacheDataFromDisk(cacheFile, UserInfoCacheData.class);

        return new UserInfoCache(upFs, userInfoCacheData, cacheFile);
    }

    /**
     * Returns a {@link UserInfo} for the given {@link UserId} from the cache. If not present,
     * null will be returned.
     */
    public UserInfo get(UserId userId) {
        checkNotNull(userId, "userId");
        return cacheData.get(userId);
    }

    /**
     * Returns a map of {@link UserInfo}s for the given {@link UserId}s from the cache. If not present or error,
     * null will be returned as value for the UserId key.
     */
    public Map<UserId, UserInfo> get(Collection<UserId> userIDs) {
        if (userIDs == null || userIDs.isEmpty()) {
            throw new IllegalArgumentException("userIDs cannot be null or empty");
        }
        return cacheData.get(userIDs);
    }

    /**
     * First get a {@link UserInfo} from the cache and if cannot be found, it updates the cache
     * asynchronously. If the {@link UserInfo} found it is returned in the calling thread (can be
     * outdated).
     */
    public UserInfo getAndFetch(UserId userId, ViewId viewId, OnUsersLoaded onUsersLoadedCallback) {
        checkNotNull(userId, "userId");
        checkNotNull(viewId, "viewId");

        final UserInfo user = cacheData.get(userId);
        // Refetch when the user is absent, or is a ghost user flagged for update. The cached ghost
        // is still returned right away.
        if (user == null || (user.isGhostUser() && user.needsCheckForUpdate())) {
            List<UserId> userIds = Lists.newArrayList(userId);
            // This goes through the session's UserInfoCache, which need not be this instance.
            UserInfoCache.obtainUsersAsyncWithDefaultValvavan(userIds, viewId, onUsersLoadedCallback);
        }
        return user;
    }

    /**
     * First get a {@link UserInfo} for each {@link UserId} from the cache and if they cannot be
     * found, the cache is updated asynchronously one by one. The Map with the result if returned in
     * the calling thread (can be outdated). Missing {@link UserInfo}s are the ones having null as
     * value for {@link UserId} key.
     */
    public Map<UserId, UserInfo> getAndFetch(Collection<UserId> userIDs, ViewId viewId, OnUsersLoaded onUsersLoadedCallback) {
        if (userIDs == null || userIDs.isEmpty()) {
            throw new IllegalArgumentException("userIDs cannot be null or empty");
        }

        checkNotNull(viewId, "viewId");

        Map<UserId, UserInfo> usersMap = new HashMap<>();
        List<UserId> missingUserInfoIds = Lists.newArrayList();

        Iterator<UserId> iterator = userIDs.iterator();
        while (iterator.hasNext()) {
            UserId userId = iterator.next();
            UserInfo user = get(userId);
            //put value which could be null
            usersMap.put(userId, user);

            if (user == null || (user.isGhostUser() && user.needsCheckForUpdate())) {
                missingUserInfoIds.add(userId);
            }
        }

        if (!missingUserInfoIds.isEmpty()) {
            obtainUsersAsyncWithDefaultValvavan(missingUserInfoIds, viewId, onUsersLoadedCallback);
        }

        return usersMap;
    }

    /**
     * Obtains the {@link UserInfo} for the given {@link UserId}. Possibly the information are
     * outdated if coming from cache only. If he is found on the server, it will also update the
     * cache. Be aware that this method blocks until the UserInfo is obtained. To check whether the
     * call will block or not and if it makes sense to execute it off the current (main) thread ask
     * {@link #get(UserId)}. If null is returned then execution off the main thread makes sense.
     */
    public UserInfo obtain(UserId userId, ViewId viewId) throws UpException {
        // The server load below blocks, so calling this on the main thread is rejected.
        ThreadChecker.assertNotOnMainThread();
        checkNotNull(userId, "userId");
        checkNotNull(viewId, "viewId");

        final UserInfo userInfo;
        userInfo = cacheData.get(userId);
        // The refetch rule is the same as in getAndFetch, so a stale ghost user triggers a
        // blocking server load here.
        if (userInfo == null || (userInfo.isGhostUser() && userInfo.needsCheckForUpdate())) {
            // not in cache - get from upFs
            UserInfo fromUpFs = loadUserInfo(userId, viewId);
            putUserInfoInCache(fromUpFs);
            return fromUpFs;
        }

        return userInfo;
    }

    public void putUserInfoInCache(UserInfo userInfo) {
        // userInfo must not be null. Its own id is the key.
        cacheData.put(userInfo.getUserId(), userInfo);
        scheduleSaveCacheToDisk();
    }

    private void obtainFromServerAsync(UserId userId, ViewId viewId, @Nullable OnUsersLoaded onUsersLoadedCallback) {
        checkNotNull(userId, "userId");
        checkNotNull(viewId, "viewId");
        obtainUsersFromServerAsync(userId, viewId, new OnUsersLoaded() {
            @Override
            public void onLoaded(List<UserInfo> users) {
                // A null or empty result calls neither callback.
                if (users != null && users.size() > 0) {
                    final UserInfo userInfo = users.get(0);
                    // Stored under the requested id, not under the id inside the returned
                    // UserInfo.
                    UserId userIdToBeCached = userId;

                    cacheData.put(userIdToBeCached, userInfo);
                    scheduleSaveCacheToDisk();
                    if (onUsersLoadedCallback != null) {
                        onUsersLoadedCallback.onLoaded(users);
                    }
                }
            }

            @Override
            public void onFailed(Exception exception) {
                if (onUsersLoadedCallback != null) {
                    onUsersLoadedCallback.onFailed(exception);
                }
            }
        });
    }

    /**
     * Obtains the {@link UserInfo}s for the given {@link UserId}s. Possibly the information are
     * outdated if coming from cache only. If he is found on the server, it will also update the
     * cache. Be aware that this method blocks until the UserInfo is obtained. To check whether the
     * call will block or not and if it makes sense to execute it off the current (main) thread ask
     * {@link #get(UserId)}. If null is returned then execution off the main thread makes sense.
     */
    public Map<UserId, UserInfo> obtain(Collection<UserId> userIds, ViewId viewId) throws UpException {
        ThreadChecker.assertNotOnMainThread();
        if (userIds == null || userIds.isEmpty()) {
            throw new IllegalArgumentException("userIDs cannot be null or empty");
        }
        checkNotNull(viewId, "viewId");

        Map<UserId, UserInfo> usersMap = new HashMap<>();
        Iterator<UserId> iterator = userIds.iterator();
        while (iterator.hasNext()) {
            UserId userId = iterator.next();
            // Ids are resolved one after another. The first server failure throws, and the whole
            // map is lost.
            UserInfo user = obtain(userId, viewId);
            usersMap.put(userId, user);
        }
        return usersMap;
    }

    /**
     * Obtains the information about the given {@link UserId}s. Possibly the information are
     * outdated if coming from cache only. If they are found on the server, it will also update the
     * cache. The worker thread results in the {@link OnUsersLoaded#onLoaded(List)}. On failure the
     * {@link OnUsersLoaded#onFailed(Exception)} will be called.
     */
    public static void obtainUsersAsyncWithDefaultValvavan(final Collection<UserId> userIds, final ViewId viewId, final OnUsersLoaded onUsersLoadedCallback) {
        checkNotNull(userIds, "userIds");
        checkNotNull(viewId, "viewId");
        SkydroidValvavan.doWithSession((valvavan, unused) -> {
            valvavan.getUserInfoCache().obtainUsersAsync(userIds, viewId, onUsersLoadedCallback);
            return null;
        });
    }

    /**
     * Obtains the information about the given {@link UserId}s. Possibly the information are
     * outdated if coming from cache only. If they are found on the server, it will also update the
     * cache. The worker thread results in the {@link OnUsersLoaded#onLoaded(List)}. On failure the
     * {@link OnUsersLoaded#onFailed(Exception)} will be called.
     */
    public static void obtainUsersAsync(SkydroidValvavan valvavan, final Collection<UserId> userIds, final ViewId viewId, final OnUsersLoaded onUsersLoadedCallback) {
        checkNotNull(userIds, "userIds");
        checkNotNull(viewId, "viewId");

        valvavan.getUserInfoCache().obtainUsersAsync(userIds, viewId, onUsersLoadedCallback);
    }

    /**
     * Obtains the information about the given {@link UserId}s. Possibly the information are
     * outdated if coming from cache only. If they are found on the server, it will also update the
     * cache. The worker thread results in the {@link OnUsersLoaded#onLoaded(List)}. On failure the
     * {@link OnUsersLoaded#onFailed(Exception)} will be called.
     */
    private void obtainUsersAsync(final Collection<UserId> userIds, final ViewId viewId, final OnUsersLoaded onUsersLoadedCallback) {

        Map<UserId, UserInfo> cachedUserInfo = get(userIds);
        boolean allCameFromCache = true;
        for (Map.Entry<UserId, UserInfo> e : cachedUserInfo.entrySet()) {
            // A single miss sends every id through obtain(). Ids that are already cached come back
            // from the map without a server call.
            if (e.getValue() == null) {
                allCameFromCache = false;
                break;
            }
        }

        // This path only checks for null. A cached ghost user flagged for update counts as cached,
        // and it is not refreshed.
        if (allCameFromCache) {
            // all requested UserInfos are cached
            if (onUsersLoadedCallback != null) {
                List<UserInfo> usersSortedByFirstName = sortUsersByFirstName(cachedUserInfo);
                // In this path the callback runs directly, before this method returns.
                onUsersLoadedCallback.onLoaded(usersSortedByFirstName);
            }
        } else {
            // load the users with obtain() asynchronously
            new SkydroidAsyncTask<Void, Void, List<UserInfo>>() {
                @Override
                protected List<UserInfo> doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... params) throws UpException {
                    Map<UserId, UserInfo> users = obtain(userIds, viewId);
                    return sortUsersByFirstName(users);
                }

                @Override
                protected void onSuccess(List<UserInfo> users) {
                    if (onUsersLoadedCallback != null) {
                        onUsersLoadedCallback.onLoaded(users);
                    }
                }

                @Override
                protected void onError(Exception exception) {
                    if (onUsersLoadedCallback != null) {
                        onUsersLoadedCallback.onFailed(exception);
                    }
                }
            }.executeOnExecutor(SkydroidExecutors.getExecutor());
        }

    }

    /**
     * Loads the {@link UserInfo} for the given {@link UserId} from the server. The result is
     * delivered to {@link OnUsersLoaded#onLoaded(List)}. On failure the
     * {@link OnUsersLoaded#onFailed(Exception)} will be called.
     */
    private void obtainUsersFromServerAsync(final UserId userId, final ViewId viewId, final OnUsersLoaded onUserLoadedCallback) {

        new SkydroidAsyncTask<Void, Void, UserInfo>() {
            @Override
            protected UserInfo doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... params) throws UpException {
                return loadUserInfo(userId, viewId);
            }

            @Override
            protected void onSuccess(UserInfo userInfo) {
                if (onUserLoadedCallback != null) {
                    onUserLoadedCallback.onLoaded(Lists.newArrayList(userInfo));
                }
            }

            @Override
            protected void onError(Exception exception) {
                if (onUserLoadedCallback != null) {
                    onUserLoadedCallback.onFailed(exception);
                }
            }
        }.executeOnExecutor(SkydroidExecutors.getExecutor());
    }

    public static List<UserInfo> sortUsersByFirstName(Map<UserId, UserInfo> users) {
        checkNotNull(users);
        List<UserInfo> usersList = new ArrayList<>();
        for (UserInfo userInfo : users.values()) {
            // Cache misses are dropped, so the list can be shorter than the map.
            if (userInfo != null) {
                usersList.add(userInfo);
            }
        }
        return sortUsersByFirstName(usersList);
    }

    public static List<UserInfo> sortUsersByFirstName(List<UserInfo> users) {
        checkNotNull(users);
        // Sorts in place and returns the same list. The comparison ignores case and puts null
        // first names last. For example "bob", null, "Alice" becomes "Alice", "bob", null.
        Collections.sort(users, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo lhs, UserInfo rhs) {
                if (lhs.getFirstName() == null && rhs.getFirstName() == null) {
                    return 0;
                } else if (lhs.getFirstName() == null) {
                    return 1;
                } else if (rhs.getFirstName() == null) {
                    return -1;
                }
                return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
            }
        });
        return users;
    }

    private UserInfo loadUserInfo(UserId userId, ViewId viewId) throws UpException {
        try {
            checkNotNull(userId);
            checkNotNull(viewId);
            // IOException is wrapped so that callers only handle UpException.
            return UserInfo.fromUpUser(upFs.getUser(userId, viewId), userId);
        } catch (IOException e) {
            throw new UpException(e);
        }
    }

    public Optional<String> getReferralCodeIfPresentElseObtainAsync(SkydroidValvavan valvavan) {
        final UserInfo userInfo = valvavan.getUserInfoCache().get(valvavan.getUserId());
        // The current user's UserInfo may not be in the cache yet. The async fetch has no
        // callback; it only fills the cache for later calls.
        if (userInfo == null || userInfo.getReferralCode() == null) {
            obtainFromServerAsync(valvavan.getUserId(), valvavan.getHomeViewId(), null);
        }

        // Holds the referral code known now, which can be absent until the fetch completes.
        return Optional.fromNullable(userInfo != null ? userInfo.getReferralCode() : null);
    }

    @Override
    Class getCacheDataClass() {
        return UserInfoCacheData.class;
    }

    @Override
    public UserInfoCacheData getCacheData() {
        return cacheData;
    }

    public interface OnUsersLoaded {
        void onLoaded(List<UserInfo> users);

        void onFailed(Exception exception);
    }

    static final class UserInfoCacheData {
        /**
         * Guarded by its own monitor. Every read and write, including serialization, synchronizes
         * on userMap.
         */
        private final Map<UserId, UserInfo> userMap = new HashMap<UserId, UserInfo>();

        public UserInfoCacheData(UserInfo[] userInfo) {
            if (userInfo != null) {
                for (int i = 0; i < userInfo.length; i++) {
                    final UserInfo user = userInfo[i];
                    // If the same id appears twice, the later entry replaces the earlier one.
                    put(user.getUserId(), user);
                }
            }
        }

        public UserInfo get(UserId userId) {
            synchronized (userMap) {
                return userMap.get(userId);
            }
        }

        public Map<UserId, UserInfo> get(Collection<UserId> userIds) {
            Map<UserId, UserInfo> usersMap = new HashMap<>();
            synchronized (userMap) {
                for (UserId userId : userIds) {
                    usersMap.put(userId, userMap.get(userId));
                }
            }
            // Ids not in the cache map to null. Duplicate ids in the input collapse to one key.
            return usersMap;
        }

        public void put(UserId userId, UserInfo userInfo) {
            synchronized (userMap) {
                userMap.put(userId, userInfo);
            }
        }
    }


    static class GsonCacheDataSerializer implements JsonDeserializer<UserInfoCacheData>, JsonSerializer<UserInfoCacheData> {

        /**
         * Written as {"version": 1, "cache": [ ...users... ]}.
         */
        private static String VERSION_KEY = "version";

        private static String CACHE_KEY = "cache";

        private static int VERSION_VALUE = 1;

        private Type COLLECTION_TYPE = new TypeToken<Collection<UserInfo>>() {
        }.getType();

        @Override
        public JsonElement serialize(UserInfoCacheData src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject rootObject = new JsonObject();
            // add version
            rootObject.addProperty(VERSION_KEY, Integer.valueOf(VERSION_VALUE));
            // add cached users
            final JsonElement jsonElement;
            // Locked so that puts cannot change values() while Gson walks it.
            synchronized (src.userMap) {
                jsonElement = context.serialize(src.userMap.values(), COLLECTION_TYPE);
            }
            rootObject.add(CACHE_KEY, jsonElement);
            return rootObject;
        }

        @Override
        public UserInfoCacheData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            UserInfoCacheData userInfoCacheData = null;
            JsonObject rootObject = json.getAsJsonObject();

            int version = rootObject.get(VERSION_KEY).getAsInt();

            // other versions are not read
            if (version == VERSION_VALUE) {
                final UserInfo[] userInfo = context.deserialize(rootObject.getAsJsonArray(CACHE_KEY), UserInfo[].class);
                userInfoCacheData = new UserInfoCacheData(userInfo);
            }
            return userInfoCacheData;
        }
    }
}
