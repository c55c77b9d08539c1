package com.valvavan.unhapi.upfs;

import com.valvavan.util.UpLog;

import okhttp3.OkHttpClient;

// Stetho is not used; the builder is returned unchanged.
class StethoHelper {
    public static final String TAG = "StethoHelper";

    /**
     * Returns the builder it receives, adding nothing; each call logs once.
     */
    public static OkHttpClient.Builder disableStetho(OkHttpClient.Builder builder) {
        UpLog.info(TAG, "We are not allowing to use Stetho");
        return builder;
    }
}
