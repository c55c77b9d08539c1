/*
 * Builds a horizontal settings row from an inflated layout that holds a text view and a switch,
 * configured from XML attributes at construction. Later setters rewire the text, the switch
 * visibility and the click or checked-change listeners, so whichever setter runs last decides what
 * a tap on the text does. Instance state is saved for the row as a whole. The text and checked
 * flag go into a nested parcelable, and the default per-child save and restore is skipped.
 */
package com.valvavan.skydroid.settings.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpSwitch;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Custom settings row view that renders an aligned text/switch row.
 */
public class SettingsToggleRowView extends LinearLayout {
    private UpTextView textView;
    private UpSwitch toggleSwitch;

    private boolean toggleVisible;
    private String displayText;
    /**
     * Read once from srVersion and handed to the switch; being final, it can't change after
     * construction.
     */
    private final String version;
    private final String textAppearance;

    public SettingsToggleRowView(final Context context) {
        this(context, null);
    }

    public SettingsToggleRowView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsToggleRowView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as parent makes the text view and switch its children, which is
        // why the findViewById calls below can find them.
        inflate(context, R.layout.view_settings_toggle, this);

        textView = (UpTextView) findViewById(R.id.settingsTextView);
        toggleSwitch = (UpSwitch) findViewById(R.id.settingsSwitch);

        // The one-argument constructor passes null attrs, so every getter below returns its
        // default: null for the strings and true for srToggleVisible.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsToggleRowView);
        displayText = typedArray.getString(R.styleable.SettingsToggleRowView_srDisplayText);
        toggleVisible = typedArray.getBoolean(R.styleable.SettingsToggleRowView_srToggleVisible, true);
        version = typedArray.getString(R.styleable.SettingsToggleRowView_srVersion);
        textAppearance = typedArray.getString(R.styleable.SettingsToggleRowView_srTextAppearance);
        // If the part after the first character isn't a decimal integer, Integer.valueOf throws
        // and construction fails.
        if (textAppearance != null) {
            // The attribute holds a resource reference such as "@123"; strip the prefix to get the style id.
            textView.setTextAppearance(getContext(), Integer.valueOf(textAppearance.substring(1)));
        }

        final String weight = typedArray.getString(R.styleable.SettingsToggleRowView_srWeight);
        if (!TextUtils.isEmpty(weight)) {
            textView.setWeight(weight);
        }

        // Missing or empty text leaves whatever text the inflated layout already has.
        if (!TextUtils.isEmpty(displayText)) {
            textView.setText(displayText);
        }

        // The switch shows by default; only an explicit false hides it, and GONE also releases its
        // space in the row.
        if (!toggleVisible) {
            toggleSwitch.setVisibility(GONE);
        }
        toggleSwitch.setVersion(version);

        // Passing null still marks the row clickable, because View.setOnClickListener sets the
        // clickable flag before storing the listener.
        setOnClickListener(null);
        typedArray.recycle();

        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setDisplayText(final String text) {
        displayText = text;
        textView.setText(displayText);
    }

    public void setTextGravity(final int gravity) {
        textView.setGravity(gravity);
    }

    /**
     * Tapping the text flips the switch through setChecked, so the listener fires for text taps as
     * well as switch taps. Unlike setTextWithToggleListener, this doesn't make a hidden switch
     * visible.
     */
    public void setOnToggleListener(final CompoundButton.OnCheckedChangeListener listener) {
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleSwitch.setChecked(!toggleSwitch.isChecked());
            }
        });
        toggleSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Undoes setTextWithClickListener: it shows the switch again and routes text taps back to
     * toggling it.
     */
    public void setTextWithToggleListener(final String text, CompoundButton.OnCheckedChangeListener listener) {
        textView.setText(text);
        toggleSwitch.setVisibility(VISIBLE);
        toggleSwitch.setOnCheckedChangeListener(listener);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSwitch.setChecked(!toggleSwitch.isChecked());
            }
        });
    }

    /**
     * Replaces any toggle handler on the text with the given listener and hides the switch,
     * turning the row into a plain clickable entry.
     */
    public void setTextWithClickListener(final String text, OnClickListener listener) {
        textView.setText(text);
        textView.setOnClickListener(listener);
        toggleSwitch.setVisibility(GONE);
    }

    /**
     * Goes through the switch, so a checked-change listener set earlier is notified when the value
     * actually changes.
     */
    public void setChecked(final boolean checked) {
        toggleSwitch.setChecked(checked);
    }

    /**
     * LinearLayout doesn't pass the enabled flag to its children, so the text and switch are
     * updated by hand.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        toggleSwitch.setEnabled(enabled);
    }

    /**
     * Saves the text currently shown rather than displayText, so text set through the
     * setText-with-listener methods is kept as well.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable ret = super.onSaveInstanceState();
        String text = textView.getText().toString();
        boolean isChecked = toggleSwitch.isChecked();
        return new SavedState(ret, text, isChecked);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // A state this row didn't produce goes unchanged to the superclass.
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            textView.setText(ss.getText());
            // If the restored value differs, any listener already attached to the switch is
            // notified.
            toggleSwitch.setChecked(ss.getChecked());

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Only this row's own state is frozen. Several rows inflate children with the same ids, and
     * saving those children normally would make them overwrite each other's entries in the
     * container.
     */
    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Saves the state of this view on rotate etc.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * Platform hook that rebuilds a SavedState from a parcel through the private parcel
         * constructor.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public Object createFromParcel(final Parcel source) {
                return createSavedState(source);
            }
            public Object[] newArray(final int size) {
                return createSavedStateArray(size);
            }
            public SavedState createSavedState(final Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] createSavedStateArray(final int size) {
                return new SavedState[size];
            }
        };

        private String text;
        private boolean checked;

        /**
         * Reads in the same order writeToParcel writes: superclass state, then text, then the flag
         * as an int.
         */
        private SavedState(final Parcel in) {
            super(in);

            text = in.readString();
            // Any positive int reads as checked; writeToParcel only ever writes 1 or 0.
            checked = in.readInt() > 0;
        }

        private SavedState(final Parcelable superState, final String text, final boolean checked) {
            super(superState);
            this.text = text;
            this.checked = checked;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
            dest.writeInt(checked ? 1:0);
        }

        public String getText() {
            return text;
        }
        
        public boolean getChecked() {
            return checked;
        }
        
    }

}
