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

/**
 * Dropdown row layouter that switches every row between light and dark styling.
 */
public class UpContactDropdownLayouter extends DropdownChipLayouter {

  private boolean darkBackground;

  public UpContactDropdownLayouter(LayoutInflater inflater, Context context, boolean darkBackground) {
    super(inflater, context);
    this.darkBackground = darkBackground;
  }

  /**
   * Binds a recipient entry to a dropdown row and styles it.
   */
  @Override
  public View a(View convertView, ViewGroup parent,
                RecipientEntry entry, int position, AdapterType type,
                String constraint) {
    String displayName = entry.c();
    String destination = entry.d();
    a(entry);

    View itemView = a(convertView, parent, type);
    ViewHolder viewHolder = new ViewHolder(itemView);
    switch (type) {
      case SINGLE_RECIPIENT:
        // Shows only the address of the first RFC 822 token, dropping any display name around it.
        destination = Rfc822Tokenizer.tokenize(entry.d())[0].getAddress();
        break;

      case BASE_RECIPIENT:
      case RECIPIENT_ALTERNATES:
        // When the name is empty or just repeats the destination, the destination is used as the
        // title.
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, destination)) {
          displayName = destination;
        }
        break;
    }

    a(displayName, viewHolder.a);
    a(destination, viewHolder.b);
    styleViewHolder(viewHolder);

    return itemView;
  }

  /**
   * Only rows bound after this call pick up the new styling.
   */
  public void setDarkBackground(boolean darkBackground) {
    this.darkBackground = darkBackground;
  }

  // Internal Implementation
  private void styleViewHolder(ViewHolder holder) {
    // Both branches set every styled property, so a recycled row never keeps colors from the other
    // theme.
    if (!darkBackground) {
      holder.a.setTextColor(i().getResources().getColor(R.color.normal_text_color_light_bg));
      holder.b.setTextColor(i().getResources().getColor(R.color.secondary_text_color_light_bg));
      holder.c.setTextColor(i().getResources().getColor(R.color.secondary_text_color_light_bg));
      holder.e.setBackgroundResource(R.drawable.main_selector);
      holder.e.findViewById(R.id.divider).setBackground(i().getResources().getDrawable(R.drawable.list_divider_large_padding));
    } else {
      holder.a.setTextColor(i().getResources().getColor(R.color.normal_text_color_dark_bg));
      holder.b.setTextColor(i().getResources().getColor(R.color.secondary_text_color_dark_bg));
      holder.c.setTextColor(i().getResources().getColor(R.color.secondary_text_color_dark_bg));
      holder.e.setBackgroundResource(R.drawable.main_selector_dark);
      holder.e.findViewById(R.id.divider).setBackground(i().getResources().getDrawable(R.drawable.list_divider_large_padding_dark));
    }
  }

  @Override
  protected int b() {
    return R.layout.view_contact_dropdown;
  }

  @Override
  protected int c() {
    return R.layout.view_contact_dropdown;
  }

  @Override
  protected int d() {
    return 0;
  }

  @Override
  protected int e() {
    return R.id.title;
  }

  @Override
  protected int f() {
    return R.id.subtitle1;
  }

  @Override
  protected int g() {
    return R.id.subtitle2;
  }

  @Override
  protected int h() {
    return 0;
  }
}
