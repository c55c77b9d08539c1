/*
 * Recipient-chip field for the email addresses of people to share with. initialize must run first:
 * it sets email input, an RFC 822 tokenizer, the dropdown layouter and an UpRecipientAdapter, and
 * can route suggestions into an external list view. The query methods call commitDefault and then
 * classify each chip by whether its destination matches the platform email pattern and differs,
 * ignoring case, from the account username in settings. A TextWatcher reports the chip array to a
 * TokenChangedListener whenever the number of chips changes.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.widget.AbsListView;

import com.chips.BaseRecipientAdapter;
import com.chips.recipientchip.DrawableRecipientChip;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.adapter.UpRecipientAdapter;
import com.valvavan.skydroid.ui.UpTokenizedTextView;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Set;

public class ShareCollectionTokenizedTextView extends UpTokenizedTextView {
  private TokenChangedListener tokenListener;
  /**
   * Set only by initialize; setInvertedColors throws while it is still null.
   */
  private UpContactDropdownLayouter dropdownLayouter;

  public interface TokenChangedListener {
    void onRecipientsChanged(DrawableRecipientChip [] chips);
  }

  public ShareCollectionTokenizedTextView(Context context) {
    super(context);
  }

  public ShareCollectionTokenizedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Gets the valid email addresses of the current chips, excluding the current user.
   */
  public List<String> getInviteAddresses() {
    commitDefault();
    DrawableRecipientChip[] chips = getRecipients();
    String owner = SkydroidSettings.getInstance().getAccountUsername();
    List<String> emails = Lists.newArrayList();
    for (DrawableRecipientChip chip : chips) {
      String email = chip.getEntry().getDestination();

      if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.equalsIgnoreCase(owner)) {
        UpLog.logWarn(ShareCollectionTokenizedTextView.class, "email " + email + " malformed; ignoring invite request to " + email);
      } else {
        emails.add(chip.getEntry().getDestination());
      }
    }
    return emails;
  }

  /**
   * Gets the current chips that are not valid addresses or that are the current user.
   */
  public List<String> getNonInviteRecipients() {
    commitDefault();
    DrawableRecipientChip[] chips = getRecipients();
    List<String> nonInvitedAddresses = Lists.newArrayList();
    String me = SkydroidSettings.getInstance().getAccountUsername();
    for (DrawableRecipientChip chip : chips) {
      String email = chip.getEntry().getDestination();
      // The same test as getInviteAddresses, inverted, so the two lists together hold every chip
      // exactly once.
      if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.equalsIgnoreCase(me)) {
        nonInvitedAddresses.add(chip.getEntry().getDestination());
      }
    }
    return nonInvitedAddresses;
  }

  /**
   * Is the current user included in this list of chips?
   */
  public boolean containsCurrentUser() {
    commitDefault();
    DrawableRecipientChip[] chips = getRecipients();
    String me = SkydroidSettings.getInstance().getAccountUsername();
    for (DrawableRecipientChip chip : chips) {
      // Matches the username ignoring case, without checking the email pattern.
      if (chip.getEntry().getDestination().equalsIgnoreCase(me)) {
        return true;
      }
    }

    return false;
  }

  /**
   * A watcher is added only for a non-null listener; each added watcher reports to whatever
   * tokenListener holds when it fires.
   */
  private void setTokenListener(TokenChangedListener tokenListener) {
    this.tokenListener = tokenListener;

    if (this.tokenListener != null) {
      addTextChangedListener(new TextWatcher() {
        // Each watcher keeps its own last chip count, starting at 0.
        private int lastRecipientCount = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // intentionally empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // intentionally empty
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Reports only when the chip count changes, not on every keystroke; for example, typing
          // a third address keeps the count at 2 until it turns into a chip.
          if (lastRecipientCount != getRecipients().length) {
            lastRecipientCount = getRecipients().length;
            ShareCollectionTokenizedTextView.this.tokenListener.onRecipientsChanged(getRecipients());
          }
        }
      });
    }
  }

  public void setInvertedColors(boolean inverted) {
    if (null == dropdownLayouter) {
      throw new IllegalStateException("Cannot set colors until tokenizer is initialized");
    }

    dropdownLayouter.setDarkBackground(inverted);
  }

  public void initialize(SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
                         TokenChangedListener tokenChangedListener,
                         AbsListView resultsView,
                         boolean inverted) {
    // Setup order matters: the token listener and layouter must exist before the adapter starts
    // producing dropdown rows.
    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    setTokenizer(new Rfc822Tokenizer());
    setTokenListener(tokenChangedListener);
    dropdownLayouter = new UpContactDropdownLayouter(LayoutInflater.from(getContext()), getContext(), inverted);
    setDropdownChipLayouter(dropdownLayouter);
    UpRecipientAdapter adapter = new UpRecipientAdapter(getContext(), clusteredItemSelectedListener);

    // With an external results view, the built-in dropdown gets height 0 and suggestions appear in
    // that list; both views share one adapter.
    if (resultsView != null) {
      setDropDownHeight(0);
      resultsView.setAdapter(adapter);
    }

    setAdapter(adapter);
  }

  // Convenience methods
  public void initWithTokenListener(TokenChangedListener tokenChangedListener) {
    // No external results view, light colors.
    initialize(null, tokenChangedListener, null, false);
  }

  public void initializeInverted() {
    // No token listener and no external results view, dark colors.
    initialize(null, null, null, true);
  }

  public void setFilteredOutData(Set<String> tokensToFilter) {
    BaseRecipientAdapter adapter = getAdapter();
    // Has an effect only when the adapter is an UpRecipientAdapter; otherwise the call does
    // nothing.
    if (null != adapter && adapter instanceof UpRecipientAdapter) {
      ((UpRecipientAdapter) adapter).setExcludedAddresses(tokensToFilter);
    }
  }

  public void setSearchResultListener(UpRecipientAdapter.SearchResultListener listener) {
    BaseRecipientAdapter adapter = getAdapter();
    if (null != adapter && adapter instanceof UpRecipientAdapter) {
      ((UpRecipientAdapter) adapter).setSearchResultListener(listener);
    }
  }

  public void clearText() {
    setText("");
  }
}
