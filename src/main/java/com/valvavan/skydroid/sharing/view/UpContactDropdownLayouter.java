/*
 * Renders contact suggestion rows for the recipient field in a light or dark palette. bindView
 * reuses or inflates a row, chooses the name and address text by adapter type, binds all three
 * text fields, then applies the palette selected by darkBackground. The resource overrides point
 * both row kinds at one layout and map name, destination and destination type to title, subtitle1
 * and subtitle2.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chips.DropdownChipLayouter;
import com.chips.RecipientEntry;
import com.valvavan.skydroid.R;

public class UpContactDropdownLayouter extends DropdownChipLayouter {

  /**
   * Read at bind time, so setDarkBackground only affects rows bound after the change.
   */
  private boolean darkBackground;

  public UpContactDropdownLayouter(LayoutInflater inflater, Context context, boolean darkBackground) {
    super(inflater, context);
    this.darkBackground = darkBackground;
  }

  /**
   * Binds a recipient entry to a dropdown row and styles it.
   */
  @Override
  public View bindView(View convertView, ViewGroup parent,
                RecipientEntry entry, int position, AdapterType type,
                String constraint) {
    String displayName = entry.getDisplayName();
    String destination = entry.getDestination();
    CharSequence destinationType = getDestinationType(entry);

    View itemView = reuseOrInflateView(convertView, parent, type);
    ViewHolder viewHolder = new ViewHolder(itemView);
    switch (type) {
      case SINGLE_RECIPIENT:
        destination = Rfc822Tokenizer.tokenize(entry.getDestination())[0].getAddress();
        break;

      case BASE_RECIPIENT:
      case RECIPIENT_ALTERNATES:
        // When the name is blank or equal to the address, the address is shown as the name.
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, destination)) {
          displayName = destination;
        }
        break;
    }

    bindTextToView(displayName, viewHolder.displayNameView);
    bindTextToView(destination, viewHolder.destinationView);
    bindTextToView(destinationType, viewHolder.destinationTypeView);
    // Styling runs on every bind because recycled rows may still carry the other palette.
    styleViewHolder(viewHolder);

    return itemView;
  }

  public void setDarkBackground(boolean darkBackground) {
    this.darkBackground = darkBackground;
  }

  // Internal Implementation
  private void styleViewHolder(ViewHolder holder) {
    if (!darkBackground) {
      holder.displayNameView.setTextColor(getContext().getResources().getColor(R.color.normal_text_color_light_bg));
      holder.destinationView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color_light_bg));
      holder.destinationTypeView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color_light_bg));
      holder.itemView.setBackgroundResource(R.drawable.main_selector);
      // Each row layout must contain a view with id divider, because its background is set here.
      holder.itemView.findViewById(R.id.divider).setBackground(getContext().getResources().getDrawable(R.drawable.list_divider_large_padding));
    } else {
      holder.displayNameView.setTextColor(getContext().getResources().getColor(R.color.normal_text_color_dark_bg));
      holder.destinationView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color_dark_bg));
      holder.destinationTypeView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color_dark_bg));
      holder.itemView.setBackgroundResource(R.drawable.main_selector_dark);
      holder.itemView.findViewById(R.id.divider).setBackground(getContext().getResources().getDrawable(R.drawable.list_divider_large_padding_dark));
    }
  }

  @Override
  protected int getItemLayoutResId() {
    // One layout serves both normal and alternate rows, so styleViewHolder can style both kinds
    // the same way.
    return R.layout.view_contact_dropdown;
  }

  @Override
  protected int getAlternateItemLayoutResId() {
    return R.layout.view_contact_dropdown;
  }

  @Override
  protected int getDefaultPhotoResId() {
    return 0;
  }

  @Override
  protected int getDisplayNameResId() {
    return R.id.title;
  }

  @Override
  protected int getDestinationResId() {
    return R.id.subtitle1;
  }

  @Override
  protected int getDestinationTypeResId() {
    return R.id.subtitle2;
  }

  @Override
  protected int getPhotoResId() {
    return 0;
  }
}
