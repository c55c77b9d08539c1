// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: builds and binds the rows of the recipient suggestion list. Subclasses name the row
// layout and the ids of its views; with no layout a plain two-line row is built in code.
package com.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binds only the name, address and label texts of a suggestion row; the photo view is looked up
 * but never filled, unlike the library, which shows the contact photo.
 */
public class DropdownChipLayouter {

    public enum AdapterType {
        BASE_RECIPIENT,
        RECIPIENT_ALTERNATES,
        SINGLE_RECIPIENT
    }

    private final LayoutInflater inflater;
    private final Context context;

    public DropdownChipLayouter(LayoutInflater inflater, Context context) {
        this.inflater = inflater;
        this.context = context;
    }

    public View bindView(View convertView, ViewGroup parent, RecipientEntry entry, int position,
                         AdapterType type, String constraint) {
        String displayName = entry.getDisplayName();
        String destination = entry.getDestination();
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, destination)) {
            displayName = destination;
            destination = null;
        }
        View itemView = reuseOrInflateView(convertView, parent, type);
        ViewHolder viewHolder = new ViewHolder(itemView);
        bindTextToView(displayName, viewHolder.displayNameView);
        bindTextToView(destination, viewHolder.destinationView);
        bindTextToView(getDestinationType(entry), viewHolder.destinationTypeView);
        return itemView;
    }

    protected View reuseOrInflateView(View convertView, ViewGroup parent, AdapterType type) {
        if (convertView != null) {
            return convertView;
        }
        int layoutId = type == AdapterType.RECIPIENT_ALTERNATES ? getAlternateItemLayoutResId() : getItemLayoutResId();
        if (layoutId != 0) {
            return inflater.inflate(layoutId, parent, false);
        }
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(context);
        name.setId(android.R.id.text1);
        TextView address = new TextView(context);
        address.setId(android.R.id.text2);
        row.addView(name);
        row.addView(address);
        return row;
    }

    /** Shows the text, or hides the view when there is none. */
    protected void bindTextToView(CharSequence text, TextView view) {
        if (view == null) {
            return;
        }
        if (text != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    protected CharSequence getDestinationType(RecipientEntry entry) {
        return entry.getDestinationLabel();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Zero here makes every row the plain two-line row built in code, whereas the library inflates
     * its own row layout by default.
     */
    protected int getItemLayoutResId() {
        return 0;
    }

    protected int getAlternateItemLayoutResId() {
        return 0;
    }

    protected int getDefaultPhotoResId() {
        return 0;
    }

    protected int getDisplayNameResId() {
        return android.R.id.text1;
    }

    protected int getDestinationResId() {
        return android.R.id.text2;
    }

    protected int getDestinationTypeResId() {
        return 0;
    }

    protected int getPhotoResId() {
        return 0;
    }

    /** The views of one row, looked up by the ids the layouter names (0: none). */
    public class ViewHolder {
        public final TextView displayNameView;
        public final TextView destinationView;
        public final TextView destinationTypeView;
        public final ImageView imageView;
        public final View itemView;

        public ViewHolder(View view) {
            itemView = view;
            displayNameView = find(view, getDisplayNameResId());
            destinationView = find(view, getDestinationResId());
            destinationTypeView = find(view, getDestinationTypeResId());
            imageView = find(view, getPhotoResId());
        }

        @SuppressWarnings("unchecked")
        private <T extends View> T find(View view, int id) {
            return id == 0 ? null : (T) view.findViewById(id);
        }
    }
}
