/*
 * Placeholder Stetho hook whose install only logs a message and does not initialize Stetho.
 */
package com.valvavan.skydroid;

import android.content.Context;

import com.valvavan.util.UpLog;

class StethoWrapper
{

    private static final String TAG = "StethoWrapper";

    public static void install(Context appContext)
    {
        UpLog.info(TAG, "We are not allowing to use Stetho");
    }
}
