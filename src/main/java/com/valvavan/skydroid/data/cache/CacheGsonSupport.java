/*
 * Builds a new Gson for cache files on each call, with the UserId and user cache data adapters
 * registered on a fresh builder.
 */
package com.valvavan.skydroid.data.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import valvavan.UserId;

public class CacheGsonSupport {

    public static Gson create(){
        final GsonBuilder gsonBuilder = new GsonBuilder();
        CacheGsonSupport.registerCustomTypes(gsonBuilder);
        return gsonBuilder.create();
    }

    public static void registerCustomTypes(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(UserId.class, new UserIdSerializer());
        // Cache data goes through its own versioned adapter, not field reflection.
        gsonBuilder.registerTypeAdapter(UserInfoCache.UserInfoCacheData.class, new UserInfoCache.GsonCacheDataSerializer());
    }
}
