// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: a text field that turns typed or picked recipients into chips. Each chip covers the
// text "<destination>, " in the field; the text after the last chip is the pending token.
package com.chips;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.chips.recipientchip.DrawableRecipientChip;
import com.chips.recipientchip.VisibleRecipientChip;

import java.util.Arrays;
import java.util.Comparator;

public class RecipientEditTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    private static final String SEPARATOR = ", ";

    private DropdownChipLayouter dropdownChipLayouter;
    private boolean longPressStateEnabled = true;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public void setDropdownChipLayouter(DropdownChipLayouter dropdownChipLayouter) {
        this.dropdownChipLayouter = dropdownChipLayouter;
    }

    public void setLongPressStateEnabled(boolean enabled) {
        this.longPressStateEnabled = enabled;
    }

    public boolean isLongPressStateEnabled() {
        return longPressStateEnabled;
    }

    @Override
    public <T extends ListAdapter & android.widget.Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseRecipientAdapter && dropdownChipLayouter != null) {
            ((BaseRecipientAdapter) adapter).setDropdownChipLayouter(dropdownChipLayouter);
        }
    }

    @Override
    public BaseRecipientAdapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        return adapter instanceof BaseRecipientAdapter ? (BaseRecipientAdapter) adapter : null;
    }

    /** The chips in the field, in text order. */
    public DrawableRecipientChip[] getRecipients() {
        Editable text = getText();
        final Spannable spannable = text;
        DrawableRecipientChip[] chips = spannable.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip first, DrawableRecipientChip second) {
                return spannable.getSpanStart(first) - spannable.getSpanStart(second);
            }
        });
        return chips;
    }

    /** Start of the text that no chip covers yet. */
    private int getPendingStart() {
        Editable text = getText();
        int start = 0;
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        return start;
    }

    /**
     * Turns the pending text into chips, one per separated token. Returns whether any chip was made.
     */
    public boolean commitDefault() {
        Editable text = getText();
        int start = getPendingStart();
        String pending = text.subSequence(start, text.length()).toString();
        if (TextUtils.getTrimmedLength(pending) == 0) {
            return false;
        }
        text.delete(start, text.length());
        for (String token : pending.split(",")) {
            String address = token.trim();
            if (address.length() > 0) {
                appendChip(RecipientEntry.constructFakeEntry(address, true));
            }
        }
        return true;
    }

    /** Adds a chip for the entry after the last chip, keeping no pending text. */
    public void addRecipient(RecipientEntry entry) {
        Editable text = getText();
        text.delete(getPendingStart(), text.length());
        appendChip(entry);
    }

    private void appendChip(RecipientEntry entry) {
        SpannableString chipText = new SpannableString(entry.getDestination() + SEPARATOR);
        chipText.setSpan(new VisibleRecipientChip(entry), 0, chipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().append(chipText);
        setSelection(getText().length());
    }

    /** A picked suggestion replaces the pending text with its chip. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseRecipientAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        addRecipient(adapter.getItem(position));
        dismissDropDown();
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Picks are made into chips by onItemClick.
    }
}
