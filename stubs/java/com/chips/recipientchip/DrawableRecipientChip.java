// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: a chip drawn in the recipient field for one entry.
package com.chips.recipientchip;

import com.chips.RecipientEntry;

public interface DrawableRecipientChip {
    RecipientEntry getEntry();

    /** The text the chip stands for in the field. */
    CharSequence getValue();
}
