package com.valvavan.skydroid.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media button broadcasts addressed to the playback media session and hands their key
 * events to {@link KeyHandler}, which turns them into MediaPlaybackService commands.
 */
public class RemoteControlEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            KeyHandler.getInstance().handleKeyEvent(context, event);
        }
    }
}
