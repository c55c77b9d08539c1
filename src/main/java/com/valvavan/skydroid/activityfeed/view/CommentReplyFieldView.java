/*
 * Builds a comment entry row from an inflated layout: a multi-line input field, a send button and
 * a banner warning that the text is too long. After every edit, a text watcher checks whether the
 * trimmed text reaches the byte limit. If it does, the banner is shown and send is disabled;
 * otherwise the banner is hidden and the button state is recomputed. The keyboard's done key
 * forwards to the send button's click handler, which callers attach through the exposed getters.
 * While attached, the view listens for network-offline events on the shared event bus and
 * recomputes the send button state when one arrives.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.UpMultiLineEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.ImageLoaderButton;

/**
 * {@link CommentReplyFieldView} is composed of an input field, an action button and a length banner.
 */
public class CommentReplyFieldView extends FrameLayout {

    /**
     * This field initializer runs after the FrameLayout super constructor and before the
     * constructor body, so getResources is already usable here. The limit is compared against a
     * byte count, not a character count.
     */
    private final int commentMessageLimit = getResources().getInteger(R.integer.comment_msg_limit);

    private final UpTextView lengthBanner;
    private final UpMultiLineEditText commentInputField;
    private final ImageLoaderButton sendButton;

    public CommentReplyFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_comment_reply_field, this);

        lengthBanner = (UpTextView) findViewById(R.id.lengthBanner);
        commentInputField = (UpMultiLineEditText) findViewById(R.id.commentInputField);
        sendButton = (ImageLoaderButton) findViewById(R.id.progressImageButton);
        sendButton.setImageButtonResource(R.drawable.post);

        TextView.OnEditorActionListener sendEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is handled, and returning true consumes it even when the
                // send button is disabled. Any other action returns false and is left to default
                // handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (sendButton.isEnabled()) {
                        // callOnClick runs whatever listener the owner set on the send button, so
                        // pressing done behaves like tapping send while sending is allowed.
                        sendButton.callOnClick();
                    }

                    return true;
                }

                return false;
            }
        };

        commentInputField.setOnKeyPreImeListener(new UpMultiLineEditText.OnKeyPreImeListener() {
            @Override
            public void onPreImeBack(UpMultiLineEditText editText, String text) {
                // When the back key reaches the field before the input method, the length banner
                // is hidden.
                lengthBanner.setVisibility(View.GONE);
            }
        });

        // Pairing IME_ACTION_DONE with a custom label puts the send label on the done key, which
        // the listener above maps to a send click.
        commentInputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentInputField.setImeActionLabel(getContext().getString(R.string.comment_send_button),
                EditorInfo.IME_ACTION_DONE);
        commentInputField.setOnEditorActionListener(sendEditorActionListener);

        commentInputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable changedText) {
                // Over the limit, the banner appears only if the field has focus, but send is
                // disabled either way.
                if (isOverLengthLimit()) {
                    if (commentInputField.hasFocus()) {
                        lengthBanner.setVisibility(View.VISIBLE);
                    }
                    sendButton.setEnabled(false);
                } else {
                    lengthBanner.setVisibility(View.GONE);
                    // Under the limit, the full state check still covers empty input and network
                    // state.
                    updateSendButtonState();
                }
            }
        });
    }

    public CommentReplyFieldView(Context context) {
        this(context, null);
    }

    public CommentReplyFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLoaderButton getImageLoaderButton() {
        return sendButton;
    }

    public UpMultiLineEditText getUpMultiLineEditText() {
        return commentInputField;
    }

    public UpTextView getMaxLengthBanner() {
        return lengthBanner;
    }

    private boolean isInputEmpty() {
        // Whitespace-only text counts as empty because it is trimmed first.
        return commentInputField.getText().toString().trim().length() == 0;
    }

    private boolean isOverLengthLimit() {
        // Counts the bytes of the trimmed text in the platform default charset, so multi-byte
        // characters use up the limit faster. Reaching the limit exactly already counts as over:
        // with a limit of 10, ten ASCII characters give 10 >= 10, which is true.
        return commentInputField.getText().toString().trim().getBytes().length >= commentMessageLimit;
    }

    private void updateSendButtonState() {
        // Every recompute resets the button's progress flag before deciding whether it is enabled.
        sendButton.setProgress(false);

        // Send is enabled only when all three hold: the network is connected, the trimmed text is
        // non-empty, and it is under the byte limit.
        if (NetworkStateReceiver.isNetworkConnected(getContext()) && !isInputEmpty() && !isOverLengthLimit()) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Recomputes on attach because network state may have changed while the view was detached.
        // onDetachedFromWindow unregisters the same listener and event class.
        updateSendButtonState();

        SkydroidEventBus.getInstance().register(networkOfflineListener, NetworkOfflineEvent.class);
    }

    @Override
    protected void onDetachedFromWindow() {
        SkydroidEventBus.getInstance().unregister(networkOfflineListener, NetworkOfflineEvent.class);

        super.onDetachedFromWindow();
    }

    /**
     * A raw listener type is used, so onEvent casts to NetworkOfflineEvent. The cast holds as long
     * as the listener is registered only for that event class.
     */
    private final SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onNetworkOffline((NetworkOfflineEvent) event);
        }

        public void onNetworkOffline(NetworkOfflineEvent event) {
            updateSendButtonState();
        }
    };

}
