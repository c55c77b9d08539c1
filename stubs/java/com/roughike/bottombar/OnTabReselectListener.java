// Stand-in for the unserved com.roughike:bottom-bar library: written from the app's callers.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    void onTabReSelected(@IdRes int tabId);
}
