package com.valvavan.skydroid.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.menu.UpOverflowMenu;

/**
 * Bottom action bar for a single file. Left and right buttons are configured from an operation bit
 * mask.
 */
public class SingleFileButtonBarView extends LinearLayout {

    private UpTextView leftActionButton;
    private UpTextView rightActionButton;
    private ImageButton overflowButton;
    private ImageButton infoButton;
    private View rightActionDivider;
    private View navBarBackground;
    private int operationMask;
    private String primaryActionString;
    private int supportedOverflowOperationMask;
    private UpOverflowMenu.ClickDelegate clickDelegate;

    public SingleFileButtonBarView(Context context) {
        // The cast picks the AttributeSet overload, since a bare null would also match the
        // ClickDelegate constructor.
        this(context, (AttributeSet) null);
    }

    public SingleFileButtonBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleFileButtonBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initViews();
    }

    /**
     * Only this constructor sets clickDelegate. Views built through the others have a null
     * delegate, so updateButtons() must not see bits 1, 4, 0x80000 or 0x800000 on them.
     */
    public SingleFileButtonBarView(Context context, UpOverflowMenu.ClickDelegate clickDelegate) {
        this(context, null, 0);
        this.clickDelegate = clickDelegate;
    }

    private void initViews() {
        View v = inflate(getContext(), R.layout.view_single_file_button_bar, this);
        infoButton = (ImageButton) v.findViewById(R.id.infoButton);
        leftActionButton = (UpTextView) v.findViewById(R.id.leftActionButton);
        rightActionButton = (UpTextView) v.findViewById(R.id.rightActionButton);
        rightActionDivider = v.findViewById(R.id.rightActionButtonDivider);
        overflowButton = (ImageButton) v.findViewById(R.id.overflowButton);
        navBarBackground = v.findViewById(R.id.navBarBackground);

        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.darker_overlay));
    }

    /**
     * Set this before updateButtons(). A non-null string replaces every default left label there,
     * and null leaves the current text.
     */
    public void setPrimaryActionString(String primaryActionString) {
        this.primaryActionString = primaryActionString;

        if (null != this.primaryActionString) {
            this.leftActionButton.setText(primaryActionString);
        }
    }

    /**
     * Blocks run in order, so when several left bits are set the last match wins: with mask
     * 0x80005, bit 4 supplies the label and listener. With no matching bit the left button keeps
     * its previous text and listener.
     */
    public void updateButtons(int operationMask) {
        this.operationMask = operationMask;

        boolean isNetworkConnected = NetworkStateReceiver.isNetworkConnected(this.getContext());

        // Bit 0x80000 keeps the left button usable offline. A mask of 0 always disables it.
        boolean isEnabled = isNetworkConnected ||
                (operationMask & 0x80000) > 0;
        leftActionButton.setEnabled(isEnabled && operationMask != 0);
        // Hidden first, so the right button shows only when 0x800000 is set in this call.
        setRightActionVisible(false);

        if ((operationMask & 0) > 0) {
            this.leftActionButton.setText(primaryActionString == null ? "" : primaryActionString);
            this.leftActionButton
                    .setOnClickListener(null);
        }

        if ((operationMask & 1) > 0) {
            this.leftActionButton.setText(primaryActionString != null ? primaryActionString :
                    getContext().getResources().getString
                            (R.string.menu_share));
            this.leftActionButton
                    .setOnClickListener(clickDelegate.getActionListener(1));
        }

        if ((operationMask & 0x80000) > 0) {
            this.leftActionButton
                    .setText(primaryActionString != null ? primaryActionString : getResources()
                            .getString(R.string.menu_comment));
            this.leftActionButton
                    .setOnClickListener(clickDelegate.getActionListener(524288));
        }

        if ((operationMask & 4) > 0) {
            this.leftActionButton
                    .setText(primaryActionString != null ? primaryActionString : getResources()
                            .getString(R.string.menu_add_to_collection_single));
            this.leftActionButton
                    .setOnClickListener(clickDelegate.getActionListener(4));
        }

        if ((operationMask & 0x800000) > 0) {
            setRightActionVisible(true);
            // The right action needs a network connection whatever the mask.
            this.rightActionButton.setEnabled(isNetworkConnected);
            this.rightActionButton.setText(getResources().getString(R.string.menu_open_for_edit));
            this.rightActionButton
                    .setOnClickListener(clickDelegate.getActionListener(8388608));
        }

    }

    private void setRightActionVisible(boolean visible) {
        rightActionButton.setVisibility(visible ? VISIBLE : GONE);
        rightActionDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSupportedOverflowMask(int supportedOverflowOperationMask) {
        this.supportedOverflowOperationMask = supportedOverflowOperationMask;

        // Enabled state and icon reflect connectivity at the moment of this call only.
        boolean networkConnected = NetworkStateReceiver.isNetworkConnected(this.getContext());
        overflowButton.setEnabled(networkConnected);
        overflowButton.setImageResource(networkConnected ?
                R.drawable.actions_double_arrow_white : R.drawable.actions_double_arrow_gray);
    }

    public void setInfoClickListener(OnClickListener l) {
        infoButton.setOnClickListener(l);
    }

    public void setOverflowClickListener(OnClickListener l) {
        overflowButton.setOnClickListener(l);
    }

    int getSupportedOverflowOperationMask() {
        return supportedOverflowOperationMask;
    }

    public void setNavBarPaddingVisible(boolean visible) {
        navBarBackground.setVisibility(visible ? VISIBLE : GONE);
    }
}
