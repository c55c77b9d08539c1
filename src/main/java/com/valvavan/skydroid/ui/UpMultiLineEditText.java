package com.valvavan.skydroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Multi-line edit text that keeps the keyboard's enter action and reports the back key before the
 * IME consumes it.
 */
public class UpMultiLineEditText extends UpEditText {

  public UpMultiLineEditText(Context context) {
    super(context);
  }

  public UpMultiLineEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UpMultiLineEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  /**
   * Provides a way to listen the pre IME {@link android.view.KeyEvent}.<br>
   * <br>
   * Set an {@link OnKeyPreImeListener} to observe how IME handles a KeyEvent.
   *
   * @see UpMultiLineEditText#setOnKeyPreImeListener(OnKeyPreImeListener)
   * @see UpMultiLineEditText#onKeyPreIme(int, android.view.KeyEvent)
   */
  public static interface OnKeyPreImeListener {

    /**
     * Callback for a pre-IME back key event.
     *
     * @param editText the EditText instance which the key is pressed
     * @param value the text value of this EditText
     */
    public void onPreImeBack(UpMultiLineEditText editText, String value);

  }

  private OnKeyPreImeListener keyPreImeListener;


  /**
   * Set the {@link UpMultiLineEditText#keyPreImeListener}.
   *
   * @param listener The listener to be set as keyPreImeListener.
   */
  public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
    keyPreImeListener = listener;
  }


  // Clears IME_FLAG_NO_ENTER_ACTION so the keyboard keeps its enter action.
  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection conn = super.onCreateInputConnection(outAttrs);
    // TextView sets this flag for multi-line input. Clearing it after super has filled outAttrs
    // lets the keyboard show the configured action instead of only a newline key.
    outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    return conn;
  }


  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyPreImeListener != null) {

      // Fires only for the up event of a back press, so the listener runs once per press.
      // The event still goes on to super.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        keyPreImeListener.onPreImeBack(this, getText().toString());
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }
}
