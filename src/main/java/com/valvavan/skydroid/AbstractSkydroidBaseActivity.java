/*
 * Base activity that reports usage to HockeyApp Tracking while in the foreground and checks Play
 * Services on each resume. It keeps a list of back-press listeners that get the press, newest
 * first, before the default back behaviour runs. It also swaps fragments into the content frame,
 * choosing animations by API level, by the requested animation and by whether the change goes on
 * the back stack.
 */
package com.valvavan.skydroid;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.Slide;
import android.view.Gravity;

import com.valvavan.skydroid.notification.NotificationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.Tracking;

/**
 * Base class for all Skydroid application Activities
 *
 */
public class AbstractSkydroidBaseActivity extends AppCompatActivity {

    /*
     * Animation used for fragment transitions.
     */
    public enum FragmentAnimation {
        FROM_DOWN_TO_UP,
        FROM_RIGHT_TO_LEFT
    }

    /**
     * Ordered newest first, because addOnBackPressedListener inserts at index 0; onBackPressed
     * walks the list in that order.
     */
    private List<OnBackPressedListener> backPressedListeners =
            Collections.synchronizedList(new ArrayList<OnBackPressedListener>());

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with stopUsage in onPause, so usage is counted only between resume and pause.
        Tracking.startUsage(this);

        NotificationUtils.checkPlayServices(this);
    }

    @Override
    protected void onPause() {
        Tracking.stopUsage(this);
        super.onPause();
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        // A listener that is already present is ignored, so it keeps its old position instead of
        // moving to the front.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(0, listener);
        }
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {

        boolean handled = false;
        for (OnBackPressedListener listener : backPressedListeners) {
            // Null entries are skipped. The first listener that returns true ends the walk, so
            // older listeners never see that press.
            if ((listener != null) && listener.handleBackPressed(this)) {
                handled = true;
                break;
            }
        }

        if (!handled) {
            // The default back handling runs only when no listener consumed the press.
            super.onBackPressed();
        }
    }

    /**
     * Call to clear listeners, and not handle onBackPressed, as with a new
     * section or fragment.
     */
    protected void clearOnBackPressedListeners() {
        backPressedListeners.clear();
    }

    public void returnToMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setPackage(getPackageName());
        // NEW_TASK is added so the intent can also start from a context outside an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

    }

    public void showFragment(@Nullable Fragment fragment, boolean addToBackStack) {
        // Defaults to the FROM_DOWN_TO_UP animation.
        showFragment(fragment, addToBackStack, FragmentAnimation.FROM_DOWN_TO_UP);

    }

    public void showFragment(@Nullable Fragment fragment,
                             boolean addToBackStack,
                             FragmentAnimation fragmentAnimation)
    {
        // A null fragment or a finishing activity leaves the current fragment in place and opens
        // no transaction.
        if ((fragment == null) || isFinishing()) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // From Lollipop on, FROM_DOWN_TO_UP uses framework transitions set on the fragment itself:
        // it slides in from the bottom and fades out. Below Lollipop, slide animations are used
        // only for back-stack changes, and any other change gets a plain fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fragmentAnimation == FragmentAnimation.FROM_RIGHT_TO_LEFT) {
                ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                                   R.anim.slide_right_in, R.anim.slide_right_out);
            } else {
                fragment.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragment.setExitTransition(new Fade());
            }
        } else if (addToBackStack) {
            if (fragmentAnimation == FragmentAnimation.FROM_RIGHT_TO_LEFT) {
                ft.setCustomAnimations(R.anim.slide_left_in,
                                   R.anim.slide_left_out,
                                   R.anim.slide_right_in,
                                   R.anim.slide_right_out);
            } else {
                ft.setCustomAnimations(R.anim.slide_up_in,
                                   R.anim.slide_up_out,
                                   R.anim.slide_down_in,
                                   R.anim.slide_down_out);
            }
        } else {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // replace removes whatever fragment currently sits in content_frame.
        ft.replace(R.id.content_frame, fragment);

        // commitAllowingStateLoss lets the change go through even after the activity state was
        // saved, at the cost that the change may not survive a state restore.
        ft.commitAllowingStateLoss();
    }

    @Nullable
    protected Fragment getCurrentFragment() {
        // Returns the fragment that showFragment last placed in content_frame, or null if there is
        // none.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * This interface must be implemented by classes that want to listen for
     * the back button being pressed.
     */
    public interface OnBackPressedListener {
        /**
         * Called whenever the back button is pressed.
         *
         * @param activity The Activity invoking this method.
         * @return True if the class handled the back button and you don't want
         * the default behavior to occur.
         */
        boolean handleBackPressed(AbstractSkydroidBaseActivity activity);
    }
}
