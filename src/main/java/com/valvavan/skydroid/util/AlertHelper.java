package com.valvavan.skydroid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valvavan.skydroid.ui.UpDialogFragment;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.util.UpLog;

public class AlertHelper {

    private static final String TAG = "AlertHelper";

    private AlertHelper() {
        // uninstantiable
    }

    /**
     * Displays a dismissible alert dialog on the provided activity.
     *
     * @param context the context of the activity.
     * @param title the title of the dialog.
     * @param message the message in the dialog.
     * @param buttonText the text to display on the button.
     */
    public static void showAlert(Context context, String title,
                                        String message, String buttonText) {
        // Cancelable, with no callbacks.
        showAlertWithCallback(context, title, message, buttonText, true, null);
    }

    /**
     * Displays a dismissible alert dialog on the provided activity and executes callback.
     *
     * @param context the context of the activity.
     * @param title the title of the dialog.
     * @param message the message in the dialog.
     * @param buttonText the text to display on the button.
     * @param cancelable true to allow the user to dismiss the dialog by touching elsewhere.
     * @param callback the callback run after the button is clicked.
     */
    public static void showAlertWithCallback(Context context,
                                     String title,
                                     String message,
                                     String buttonText,
                                     boolean cancelable,
                                     final Runnable callback) {
        // No dismiss callback.
        showAlertWithDismissCallback(context, title, message, buttonText, cancelable, callback, null);
    }

    /**
     * Displays a dismissible alert dialog on the provided activity and executes callback.
     *
     * @param context the context of the activity.
     * @param title the title of the dialog.
     * @param message the message in the dialog.
     * @param buttonText the text to display on the button.
     * @param cancelable true to allow the user to dismiss the dialog by touching elsewhere.
     * @param callback the callback run after the dialog is clicked.
     * @param dismissCallback the callback run after the dialog is dismissed.
     */
    public static void showAlertWithDismissCallback(
            final Context context,
            final String title,
            final String message,
            final String buttonText,
            final boolean cancelable,
            final Runnable callback,
            final Runnable dismissCallback) {
        // If activity is alive, show dialog.  If activity is dead, revert to Toast.
        if (!(context instanceof Activity) || (((Activity) context).isFinishing())) {
            // With a null context nothing is shown and no callback runs.
            if (context != null) {
                // The title and button text are dropped here, and dismissCallback never runs in
                // this path.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // A cancelable alert could have been dismissed without a click, so the callback
                // runs only when cancelable is false.
                if (callback != null & !cancelable) {
                    // Follow the guideline of not cancellable, so run callback asap
                    callback.run();
                }
            }
            return;
        }

        final DialogInterface.OnClickListener clickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback, so the callback sees it already
                // closing.
                dialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
            }
        };

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        };

        // Dialog fragments are used when the support fragment manager is available. Plain
        // activities fall back to a platform AlertDialog.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(
                    title, message, buttonText, clickListener, dismissListener);
            dialogFragment.setCancelable(cancelable);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The fragment is added by tag with no container, so it has no view slot in the
            // activity layout.
            transaction.add(dialogFragment, "ErrorDialogFragment");
            transaction.commitAllowingStateLoss();
        } else {
            // Only the click callback is attached here. dismissCallback is not run in this path.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setNeutralButton(buttonText, clickListener)
                    .show();
        }
    }

    /**
     * Displays a dismissible error dialog inside the provided view group.
     *
     * @param context the context of the activity.
     * @param group the root view.
     * @param title the title of the dialog.
     * @param message the message in the dialog.
     * @param buttonText the text to display on the button.
     * @param callback the callback run after the dialog if dismissed.
     */
    public static UpDialogView showDialogInGroup(
            final Context context,
            final ViewGroup group,
            final String title,
            final String message,
            final String buttonText,
            @Nullable final Runnable callback) {
        // The view is added to the group before its content is set and it is shown.
        final UpDialogView view = new UpDialogView(context);
        group.addView(view);
        view.setInfoContentWithCallback(title, message, buttonText, new Runnable() {
            @Override
            public void run() {
                // The caller's callback runs first, then the view removes itself from the group.
                if (callback != null) {
                    callback.run();
                }
                group.removeView(view);
            }
        });
        view.show();
        // Returned so the caller can keep a handle on the view that is now in the group.
        return view;
    }

    public static void showConfirmation(Activity activity,
                                        String title,
                                        String message,
                                        String positiveText,
                                        View.OnClickListener positiveListener) {
        // The cancel label is the platform's cancel string. No cancel listener is passed, so
        // cancelling only closes the dialog.
        showConfirmationDialog(
                activity,
                title,
                message,
                positiveText,
                activity.getResources().getString(android.R.string.cancel),
                positiveListener,
                null);
    }

    public static void showConfirmationDialog(Activity activity,
                                              String title,
                                              String message,
                                              String confirmText,
                                              String cancelText,
                                              View.OnClickListener confirmationListener,
                                              View.OnClickListener cancellationListener) {
        // A plain Activity or a finishing one only logs a warning. Neither listener is called in
        // that case.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {

            ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newInstance(
                title, message, confirmText, cancelText, confirmationListener, cancellationListener);

            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            dialogFragment.show(fragmentManager, "ConfirmationDialogFragment");
        } else {
            UpLog.warn(TAG, "Attempting to display dialog after activity has been destroyed");
        }
    }

    /**
     * Displays a dismissible error dialog inside the provided frame.
     *
     * @param context the context of the activity.
     * @param frame the frame in which to place the view.
     * @param title the title of the dialog.
     * @param message the message in the dialog.
     * @param buttonText the text to display on the button.
     * @param callback the callback run after the dialog if dismissed.
     */
    public static void showDialogInFrame(Context context,
                                         final FrameLayout frame,
                                         String title,
                                         String message,
                                         String buttonText,
                                         View.OnClickListener callback) {
        // The click callback is handed to the view as-is, and removal from the frame happens
        // separately when the view reports it is hidden.
        final UpDialogView dialogView = new UpDialogView(context);
        frame.addView(dialogView);
        dialogView.setInfoContent(title, message, buttonText);
        dialogView.setNeutralButton(buttonText, callback);

        dialogView.setOnHiddenCallback(new Runnable() {
            @Override
            public void run() {
                frame.removeView(dialogView);
            }
        });
        dialogView.show();
    }

    public static class ErrorDialogFragment extends UpDialogFragment {
        /**
         * Set only through configure from newInstance, never read from fragment arguments.
         */
        private String title;
        private String message;
        private String buttonText;
        private DialogInterface.OnClickListener clickListener;
        private DialogInterface.OnDismissListener dismissListener;

        public static ErrorDialogFragment newInstance(String title,
                                                      String message,
                                                      String buttonText,
                                                      DialogInterface.OnClickListener clickListener,
                                                      DialogInterface.OnDismissListener dismissListener) {
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            dialogFragment.configure(title, message, buttonText, clickListener, dismissListener);
            return dialogFragment;
        }

        @Override
        protected void onDialogCreated() {
            // Title and message are applied only when non-null, so a null leaves whatever the base
            // dialog shows.
            if (title != null) {
                setTitle(title);
            }

            if (this.message != null) {
                setMessage(this.message);
            }

            // An error dialog has a single neutral button.
            setNegativeVisible(false);
            setNeutralButton(buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ErrorDialogFragment.this.clickListener != null) {
                        // The listener receives the fragment's dialog and a which value of 0.
                        ErrorDialogFragment.this.clickListener.onClick(ErrorDialogFragment.this.getDialog(), 0);
                    }
                }
            });

            if (dismissListener != null) {
                getDialog().setOnDismissListener(dismissListener);
            }
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // While the dialog is still showing, it is dismissed and the dismiss listener is
            // called directly here before super.onDestroyView() runs.
            if (dialog != null && dismissListener != null && dialog.isShowing()) {
                dialog.dismiss();
                dismissListener.onDismiss(dialog);
            }

            super.onDestroyView();
        }

        private void configure(String title,
                               String message,
                               String buttonText,
                               DialogInterface.OnClickListener clickListener,
                               DialogInterface.OnDismissListener dismissListener) {
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.clickListener = clickListener;
            this.dismissListener = dismissListener;
        }
    }

    public static class ConfirmationDialogFragment extends UpDialogFragment {
        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        /**
         * Listeners are stored in fields rather than arguments, like ErrorDialogFragment.
         */
        public static ConfirmationDialogFragment newInstance(String title,
                                                             String message,
                                                             String confirmText,
                                                             String cancelText,
                                                             View.OnClickListener confitmListener,
                                                             View.OnClickListener cancelListener) {
            ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
            dialogFragment.configure(title, message, confirmText, cancelText, confitmListener, cancelListener);
            return dialogFragment;
        }

        private void configure(String title,
                               String message,
                               String confirmText,
                               String cancelText,
                               View.OnClickListener confirmListener,
                               View.OnClickListener cancelListener) {
            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
            this.confirmListener = confirmListener;
            this.cancelListener = cancelListener;
        }

        @Override
        protected void onDialogCreated() {
            if (title != null) {
                setTitle(title);
            }

            if (this.message != null) {
                setMessage(this.message);
            }

            setCancelable(false);

            if (cancelText != null) {
                // The negative button cancels rather than dismisses, so the cancel listener fires
                // through onCancel.
                setNegativeButton(cancelText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().cancel();
                    }
                });
            } else {
                // A null cancelText leaves only the confirm button.
                setNegativeVisible(false);
            }
            setPositiveButton(confirmText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        // The confirm listener receives the fragment's root view.
                        confirmListener.onClick(getView());
                        confirmListener = null;
                        // Both listeners are cleared after confirming, so a later cancel or onDestroyView()
                        // does not also report a cancel.
                        cancelListener = null;
                    }
                    getDialog().dismiss();
                }
            });
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (cancelListener != null) {
                // The cancel listener is called with the negative button as its view and cleared,
                // so it fires at most once.
                cancelListener.onClick(getNegativeButton());
                cancelListener = null;
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // If neither confirm nor cancel has consumed the listener yet, closing through onDestroyView() is
            // reported as a cancel.
            if (cancelListener != null) {
                cancelListener.onClick(getNegativeButton());
                cancelListener = null;
            }
        }
    }
}
