/*
 * Shows an app-styled AlertDialog whose title, HTML message, up to three text buttons, an inline
 * content layout and a full replacement view are all configured through chained setters. Each
 * setter stores its value in a pending field and also writes it to the view when that view already
 * exists. onCreateDialog inflates the layout in initViews, replays the stored values in
 * applyPendingState, adds a default Cancel button if the negative button has no listener, then
 * builds the non-cancelable dialog. The setters can therefore be called before or after the dialog
 * is shown, but the set...Visible methods need the views to exist already.
 */
package com.valvavan.skydroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;

import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

/**
 * A dialog. Allows placing an arbitrary view in the dialog's content area.
 */
public class UpDialogFragment extends AppCompatDialogFragment {

  private static final String TAG = "UpDialogFragment";

  /**
   * Assigned only in onCreateDialog. getDialog returns this field, and the default Cancel listener
   * closes the dialog through it.
   */
  private AlertDialog dialog;
  private View rootView;

  private View mainLayout;
  private UpTextView titleView;
  private UpTextView textContainer;
  private View customContentView;

  private UpTextView negativeButton;
  private UpTextView positiveButton;
  private UpTextView neutralButton;

  private View dividerTop;
  private View dividerLeft;
  private View dividerRight;

  /**
   * Chooses between the main layout and the custom view. updateCustomView reads it, and it is kept
   * even when no custom view layout has been given.
   */
  private boolean customViewShown = false;


  // Pending state variables. Before the dialog is created the views won't be available, so we set
  // the value here. During onCreateDialog, the values are used to set the views.
  private String title;
  private String message;
  /**
   * Set only when a title resource is given before the fragment has an activity, because getString
   * cannot resolve it yet. applyPendingState turns it into text.
   */
  private Integer titleResourceId;
  private Integer messageResourceId;
  private Integer customContentLayoutId;
  private String negativeText;
  private String positiveText;
  private String neutralText;
  private View.OnClickListener positiveListener;
  private View.OnClickListener negativeListener;
  private View.OnClickListener neutralListener;
  /**
   * Inflated into custom_view_stub and shown in place of the whole main layout.
   * customContentLayoutId instead goes into custom_content_view_stub, inside the main layout.
   */
  private Integer customViewLayoutId;
  private View customView;
  private String positiveContentDescription;
  private String negativeContentDescription;
  private String neutralContentDescription;


  public static UpDialogFragment newInstance() {
    UpDialogFragment instance = new UpDialogFragment();
    return instance;
  }

  public static UpDialogFragment newInstance(String title, String message) {
    UpDialogFragment instance = new UpDialogFragment();
    instance.setTitle(title);
    instance.setMessage(message);
    return instance;
  }

  /**
   * With no activity the id is only stored. Once attached, it is resolved at once and passed to
   * the String overload.
   */
  public UpDialogFragment setTitle(int titleResourceId) {
    if (getActivity() == null) {
      this.titleResourceId = titleResourceId;
      return this;
    }
    return setTitle(getString(titleResourceId));
  }

  public UpDialogFragment setTitle(String title) {
    this.title = title;
    // Clears any stored resource id so that applyPendingState does not replace this text with an
    // older resource title.
    this.titleResourceId = null;
    if (titleView != null) {
      titleView.setText(title);
      titleView.setVisibility(View.VISIBLE);
      // The title divider is shown together with the title, so a dialog without a title has
      // neither.
      rootView.findViewById(R.id.title_divider).setVisibility(View.VISIBLE);
    }
    return this;
  }

  public UpDialogFragment setMessage(int messageResourceId) {
    if (getActivity() == null) {
      this.messageResourceId = messageResourceId;
      return this;
    }
    return setMessage(getString(messageResourceId));
  }

  public UpDialogFragment setMessage(String message) {
    this.message = message;
    this.messageResourceId = null;
    if (textContainer != null) {
      // The message is parsed as HTML, and LinkMovementMethod makes its anchor tags clickable in
      // the link color.
      textContainer.setText(Html.fromHtml(message));
      textContainer.setMovementMethod(LinkMovementMethod.getInstance());
      textContainer.setLinkTextColor(getResources().getColor(R.color.coral_link_color));
      textContainer.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public View getCustomContentView() {
    return customContentView;
  }

  public UpDialogFragment setCustomContentLayoutId(int layoutResourceId) {
    // Only stored. It takes effect when applyPendingState calls inflateCustomContent, so it must
    // be set before onCreateDialog.
    this.customContentLayoutId = layoutResourceId;
    return this;
  }

  /**
   * Needs both the root view and a layout id. A ViewStub replaces itself when it is inflated, so
   * this runs once per root view.
   */
  private void inflateCustomContent() {
    if (rootView != null && customContentLayoutId != null) {
      ViewStub stub = (ViewStub) rootView.findViewById(R.id.custom_content_view_stub);
      stub.setLayoutResource(customContentLayoutId);
      customContentView = stub.inflate();
      customContentView.setVisibility(View.VISIBLE);
    }
  }

  /** Updates the dividers between buttons. */
  private void updateDividers() {
    boolean isNegativeVisible = (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE);
    boolean isNeutralVisible = (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE);
    boolean isPositiveVisible = (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE);

    if (isNegativeVisible && isNeutralVisible && isPositiveVisible) {
      // 3 buttons case
      dividerLeft.setVisibility(View.VISIBLE);
      dividerRight.setVisibility(View.VISIBLE);
    } else if (isNegativeVisible && isNeutralVisible) {
      // Left and center button case
      dividerLeft.setVisibility(View.VISIBLE);
      dividerRight.setVisibility(View.GONE);
    } else if (isNeutralVisible && isPositiveVisible) {
      // Center and right button case
      dividerLeft.setVisibility(View.GONE);
      dividerRight.setVisibility(View.VISIBLE);
    } else if (isNegativeVisible && isPositiveVisible) {
      // Left and right button case
      dividerLeft.setVisibility(View.VISIBLE);
      dividerRight.setVisibility(View.GONE);
    } else {
      dividerLeft.setVisibility(View.GONE);
      dividerRight.setVisibility(View.GONE);
    }
  }

  public UpTextView getNegativeButton() {
    return negativeButton;
  }

  /**
   * Makes the button visible but does not update the dividers. The combined setNegativeButton
   * does, and applyPendingState updates them once at the end.
   */
  public UpDialogFragment setNegativeText(String negativeText) {
    this.negativeText = negativeText;
    if (negativeButton != null) {
      negativeButton.setText(negativeText);
      negativeButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public UpDialogFragment setNegativeListener(View.OnClickListener negativeListener) {
    this.negativeListener = negativeListener;
    if (negativeButton != null) {
      negativeButton.setOnClickListener(negativeListener);
      negativeButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  /** Convenience method that sets both the text and the click listener. */
  public UpDialogFragment setNegativeButton(String negativeText, View.OnClickListener negativeListener) {
    // Unlike setting text and listener separately, this refreshes the dividers as soon as the
    // button is shown.
    this.negativeText = negativeText;
    this.negativeListener = negativeListener;
    if (negativeButton != null) {
      negativeButton.setText(negativeText);
      negativeButton.setOnClickListener(negativeListener);
      negativeButton.setVisibility(View.VISIBLE);
      updateDividers();
    }
    return this;
  }

  public UpDialogFragment setNegativeContentDescription(String contentDescription) {
    this.negativeContentDescription = contentDescription;
    if (negativeButton != null) {
      negativeButton.setContentDescription(negativeContentDescription);
    }
    return this;
  }

  /**
   * Uses negativeButton without a null check, so it needs onCreateDialog to have run first.
   */
  public UpDialogFragment setNegativeVisible(boolean visible) {
    if (visible) {
      negativeButton.setVisibility(View.VISIBLE);
    } else {
      negativeButton.setVisibility(View.GONE);
    }
    updateDividers();
    return this;
  }

  public UpTextView getNeutralButton() {
    return neutralButton;
  }

  public UpDialogFragment setNeutralText(String neutralText) {
    this.neutralText = neutralText;
    if (neutralButton != null) {
      neutralButton.setText(neutralText);
      neutralButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public UpDialogFragment setNeutralListener(View.OnClickListener neutralListener) {
    this.neutralListener = neutralListener;
    if (neutralButton != null) {
      neutralButton.setOnClickListener(neutralListener);
      neutralButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  /** Convenience method that sets both the text and the click listener. */
  public UpDialogFragment setNeutralButton(String neutralText, View.OnClickListener neutralListener) {
    this.neutralText = neutralText;
    this.neutralListener = neutralListener;
    if (neutralButton != null) {
      neutralButton.setText(neutralText);
      neutralButton.setOnClickListener(neutralListener);
      neutralButton.setVisibility(View.VISIBLE);
      updateDividers();
    }
    return this;
  }

  public UpDialogFragment setNeutralContentDescription(String contentDescription) {
    this.neutralContentDescription = contentDescription;
    if (neutralButton != null) {
      neutralButton.setContentDescription(neutralContentDescription);
    }
    return this;
  }

  /**
   * Needs the views to exist, like setNegativeVisible.
   */
  public UpDialogFragment setNeutralVisible(boolean visible) {
    if (visible) {
      neutralButton.setVisibility(View.VISIBLE);
    } else {
      neutralButton.setVisibility(View.GONE);
    }
    updateDividers();
    return this;
  }

  public UpTextView getPositiveButton() {
    return positiveButton;
  }

  public UpDialogFragment setPositiveText(String positiveText) {
    this.positiveText = positiveText;
    if (positiveButton != null) {
      positiveButton.setText(positiveText);
      positiveButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public UpDialogFragment setPositiveListener(View.OnClickListener positiveListener) {
    this.positiveListener = positiveListener;
    if (positiveButton != null) {
      positiveButton.setOnClickListener(positiveListener);
      positiveButton.setVisibility(View.VISIBLE);
    }
    return this;
  }

  /** Convenience method that sets both the text and the click listener. */
  public UpDialogFragment setPositiveButton(String positiveText, View.OnClickListener positiveListener) {
    this.positiveText = positiveText;
    this.positiveListener = positiveListener;
    if (positiveButton != null) {
      positiveButton.setText(positiveText);
      positiveButton.setOnClickListener(positiveListener);
      positiveButton.setVisibility(View.VISIBLE);
      updateDividers();
    }
    return this;
  }

  public UpDialogFragment setPositiveContentDescription(String contentDescription) {
    this.positiveContentDescription = contentDescription;
    if (positiveButton != null) {
      positiveButton.setContentDescription(positiveContentDescription);
    }
    return this;
  }

  /**
   * Needs the views to exist, like setNegativeVisible.
   */
  public UpDialogFragment setPositiveVisible(boolean visible) {
    if (visible) {
      positiveButton.setVisibility(View.VISIBLE);
    } else {
      positiveButton.setVisibility(View.GONE);
    }
    updateDividers();
    return this;
  }

  /**
   * Returns the custom view, which replaces the main layout while it is shown.
   */
  public View getCustomView() {
    return customView;
  }

  public UpDialogFragment setCustomViewLayoutId(int layoutResourceId) {
    // Stored so that applyPendingState can inflate it later. If the root view already exists, the
    // stub is inflated immediately and customView is set.
    this.customViewLayoutId = layoutResourceId;

    if (rootView != null) {
      ViewStub stub = (ViewStub) rootView.findViewById(R.id.custom_view_stub);
      stub.setLayoutResource(layoutResourceId);
      this.customView = stub.inflate();
    }

    return this;
  }

  public void setCustomViewShown(boolean customViewShown) {
    // The flag is stored before the check, but it only has a visible effect once customView has
    // been inflated.
    this.customViewShown = customViewShown;

    if (customViewLayoutId == null) {
      UpLog.warn(TAG, "Trying to show or hide customView that does not exist.");
      return;
    }

    updateCustomView();
  }

  private void updateCustomView() {
    // Does nothing until customView exists. Otherwise it swaps visibility between the main layout
    // and the custom view.
    if (customView != null) {
      if (customViewShown) {
        mainLayout.setVisibility(View.GONE);
        customView.setVisibility(View.VISIBLE);
      } else {
        customView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Returns this fragment's own AlertDialog, which is null until onCreateDialog has run; it only
   * logs a warning in that case.
   */
  @Override
  public Dialog getDialog() {
    if (dialog == null) {
      UpLog.warn(TAG, "getDialog() has been called before onCreateDialog. Returning a null dialog!");
    }
    return dialog;
  }

  private void initViews() {
    // Inflated with no parent because the AlertDialog builder attaches it later through setView.
    rootView = getActivity().getLayoutInflater().inflate(R.layout.up_dialog_fragment, null);
    mainLayout = rootView.findViewById(R.id.dialog_main_layout);
    titleView = (UpTextView) rootView.findViewById(R.id.title);
    textContainer = (UpTextView) rootView.findViewById(R.id.text_container);
    dividerTop = rootView.findViewById(R.id.button_divider_top);
    dividerLeft = rootView.findViewById(R.id.button_divider_left);
    dividerRight = rootView.findViewById(R.id.button_divider_right);
    negativeButton = (UpTextView) rootView.findViewById(R.id.button_negative);
    neutralButton = (UpTextView) rootView.findViewById(R.id.button_neutral);
    positiveButton = (UpTextView) rootView.findViewById(R.id.button_positive);
  }

  /**
   * Resource ids are resolved first so that the String setters receive text. Custom content is
   * inflated before the custom view is toggled. Dividers are updated last because the separate
   * text and listener setters leave them alone.
   */
  protected void applyPendingState() {
    // Re-applies the values that were set before the views existed.
    if (titleResourceId != null) title = getString(titleResourceId);
    if (messageResourceId != null) message = getString(messageResourceId);
    if (title != null) setTitle(title);
    if (message != null) setMessage(message);
    inflateCustomContent();
    if (customViewLayoutId != null) setCustomViewLayoutId(customViewLayoutId);
    updateCustomView();
    if (negativeText != null) setNegativeText(negativeText);
    if (neutralText != null) setNeutralText(neutralText);
    if (positiveText != null) setPositiveText(positiveText);
    if (negativeListener != null) setNegativeListener(negativeListener);
    if (neutralListener != null) setNeutralListener(neutralListener);
    if (positiveListener != null) setPositiveListener(positiveListener);
    if (negativeContentDescription != null) setNegativeContentDescription(negativeContentDescription);
    if (neutralContentDescription != null) setNeutralContentDescription(neutralContentDescription);
    if (positiveContentDescription != null) setPositiveContentDescription(positiveContentDescription);

    updateDividers();
  }

  private void addDefaultCancelButton() {
    // Runs after applyPendingState, so a negative listener given earlier counts and stops the
    // default. Otherwise the dialog gets a visible Cancel button.
    if (negativeButton != null && !negativeButton.hasOnClickListeners()) {
      setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // cancel() closes the dialog even though it was built with setCancelable(false), because
          // that setting only blocks back-key cancellation.
          dialog.cancel();
        }
      });
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // initViews must come first, because applyPendingState and addDefaultCancelButton write to the
    // views it looks up.
    initViews();
    applyPendingState();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder
        .setCancelable(false)
        .setView(rootView);

    updateCustomView();
    addDefaultCancelButton();

    // dialog is assigned before onDialogCreated, so subclasses can reach it through getDialog
    // there.
    dialog = builder.create();
    onDialogCreated();
    return dialog;
  }

  /**
   * Called right after the dialog is created.
   */
  protected void onDialogCreated() {}
}
